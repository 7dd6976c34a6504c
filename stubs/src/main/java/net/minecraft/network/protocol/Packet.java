// Stand-in for Minecraft 26.2's Packet: one message between client and server.
package net.minecraft.network.protocol;

public interface Packet {
}
