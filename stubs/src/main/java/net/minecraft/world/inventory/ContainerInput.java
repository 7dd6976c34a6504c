// Stand-in for Minecraft 26.2's ContainerInput: the kinds of click a container menu takes.
package net.minecraft.world.inventory;

public enum ContainerInput {
    PICKUP, QUICK_MOVE, SWAP, CLONE, THROW, QUICK_CRAFT, PICKUP_ALL
}
