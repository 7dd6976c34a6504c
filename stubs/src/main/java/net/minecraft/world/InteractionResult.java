// Stand-in for Minecraft 26.2's InteractionResult: whether a use did something.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS, PASS, FAIL
}
