package dev.telverix.mixin;

import dev.telverix.TelveRix;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
public abstract class MinecraftMixin {

    /**
     * TAIL: runs once per client tick, after the tick's packets and screen tick.
     */
    @Inject(method = "tick", at = @At("TAIL"))
    private void telveRix$tick(CallbackInfo ci) {
        TelveRix.tick((Minecraft) (Object) this);
    }
}
