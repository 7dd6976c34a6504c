/*
 * Mixin adds a getter to ClientLevel that returns its private block-state prediction handler;
 * callers cast a ClientLevel to this interface to reach it.
 */
package dev.telverix.mixin;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.prediction.BlockStatePredictionHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ClientLevel.class)
public interface ClientLevelPredictionAccessor {
    @Accessor("blockStatePredictionHandler")
    BlockStatePredictionHandler telveRix$getPredictionHandler();
}
