// Stand-in for Minecraft 26.2's ClientboundTickingStatePacket: the server's tick rate.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundTickingStatePacket(float tickRate, boolean isFrozen) implements Packet {
}
