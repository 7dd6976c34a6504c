// Stand-in for Minecraft 26.2's ServerboundUseItemOnPacket: the player used a block.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Holds the three values only; the real packet can also be encoded, decoded and handled.
 */
public class ServerboundUseItemOnPacket implements Packet {
    private final InteractionHand hand;
    private final BlockHitResult hitResult;
    private final int sequence;

    public ServerboundUseItemOnPacket(InteractionHand hand, BlockHitResult hitResult, int sequence) {
        this.hand = hand;
        this.hitResult = hitResult;
        this.sequence = sequence;
    }

    public InteractionHand getHand() {
        return hand;
    }

    public BlockHitResult getHitResult() {
        return hitResult;
    }

    public int getSequence() {
        return sequence;
    }
}
