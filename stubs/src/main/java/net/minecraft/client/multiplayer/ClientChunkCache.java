// Stand-in for Minecraft 26.2's ClientChunkCache: the chunks loaded around the player.
package net.minecraft.client.multiplayer;

public class ClientChunkCache {
    private final int viewDistance;

    public ClientChunkCache(int viewDistance) {
        this.viewDistance = viewDistance;
    }

    public boolean hasChunk(int chunkX, int chunkZ) {
        return Math.abs(chunkX) <= viewDistance && Math.abs(chunkZ) <= viewDistance;
    }
}
