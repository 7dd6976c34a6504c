/*
 * Mixin adds getters for a container screen's private left and top offsets and image width, so
 * callers can place things relative to the screen's panel.
 */
package dev.telverix.mixin;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(AbstractContainerScreen.class)
public interface ContainerPositionAccessor {
    @Accessor("leftPos")
    int telveRix$getLeftPos();

    @Accessor("topPos")
    int telveRix$getTopPos();

    @Accessor("imageWidth")
    int telveRix$getImageWidth();
}
