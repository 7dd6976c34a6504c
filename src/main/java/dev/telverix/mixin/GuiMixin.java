package dev.telverix.mixin;

import dev.telverix.TelveRix;
import dev.telverix.client.TerminalSession;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Gui.class)
public abstract class GuiMixin {

    /**
     * While the session is using a physical container, any screen change but back to the terminal
     * (null included) is cancelled, so the terminal stays up.
     */
    @Inject(method = "setScreen", at = @At("HEAD"), cancellable = true)
    private void telveRix$keepTerminal(Screen screen, CallbackInfo ci) {
        TerminalSession session = TelveRix.session();
        if (session != null && session.suppressPhysicalScreenChange() && screen != session.screen()) {
            ci.cancel();
        }
    }
}
