// Stand-in for Minecraft 26.2's BlockStatePredictionHandler: numbers the client's block interactions.
package net.minecraft.client.multiplayer.prediction;

/**
 * Unlike Minecraft's, it keeps no server-verified block states to restore.
 */
public class BlockStatePredictionHandler implements AutoCloseable {
    private int currentSequenceNr;
    private boolean isPredicting;

    public BlockStatePredictionHandler startPredicting() {
        currentSequenceNr++;
        isPredicting = true;
        return this;
    }

    public int currentSequence() {
        return currentSequenceNr;
    }

    public boolean isPredicting() {
        return isPredicting;
    }

    @Override
    public void close() {
        isPredicting = false;
    }
}
