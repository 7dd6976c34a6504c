/*
 * Reports every screen and its height to TelveRix after the screen is initialised or resized.
 */
package dev.telverix.mixin;

import dev.telverix.TelveRix;

import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Screen.class)
public abstract class ScreenMixin {

    /**
     * Hooking RETURN of both methods means TelveRix sees the screen only after vanilla's own setup
     * has finished.
     */
    @Inject(method = {"init(II)V", "resize(II)V"}, at = @At("RETURN"))
    private void telveRix$initialized(int width, int height, CallbackInfo ci) {
        TelveRix.screenInitialized((Screen) (Object) this, height);
    }
}
