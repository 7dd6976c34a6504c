// Stand-in for Minecraft 26.2's LevelResource: a named place inside a world's save folder.
package net.minecraft.world.level.storage;

public record LevelResource(String id) {
    public static final LevelResource ROOT = new LevelResource(".");
}
