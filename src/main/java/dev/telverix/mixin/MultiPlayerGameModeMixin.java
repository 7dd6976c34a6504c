package dev.telverix.mixin;

import dev.telverix.TelveRix;

import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MultiPlayerGameMode.class)
public abstract class MultiPlayerGameModeMixin {

    /**
     * HEAD: every block the player uses by hand is recorded before its packet is sent. The
     * session's own opens are sent by the transport and do not pass here.
     */
    @Inject(method = "useItemOn", at = @At("HEAD"))
    private void telveRix$manualInteract(LocalPlayer player, InteractionHand hand, BlockHitResult hit,
                                         CallbackInfoReturnable<InteractionResult> cir) {
        TelveRix.manualInteract(hit);
    }
}
