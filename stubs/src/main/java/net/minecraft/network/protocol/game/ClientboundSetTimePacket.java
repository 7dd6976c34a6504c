// Stand-in for Minecraft 26.2's ClientboundSetTimePacket: the server's game time.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundSetTimePacket(long gameTime) implements Packet {
}
