// Stand-in for Minecraft 26.2's ClientLevel: the client's view of the world. In singleplayer it is the
// world itself, shared with the integrated server.
package net.minecraft.client.multiplayer;

import net.minecraft.client.multiplayer.prediction.BlockStatePredictionHandler;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final BlockStatePredictionHandler blockStatePredictionHandler = new BlockStatePredictionHandler();
    private final ClientChunkCache chunkSource = new ClientChunkCache(8);
    private long gameTime;

    public ClientChunkCache getChunkSource() {
        return chunkSource;
    }

    BlockStatePredictionHandler predictionHandler() {
        return blockStatePredictionHandler;
    }

    public long getGameTime() {
        return gameTime;
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }
}
