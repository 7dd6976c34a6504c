// Stand-in for Minecraft 26.2's MouseButtonEvent: a mouse button at a GUI position, with the Shift state.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button, boolean hasShiftDown) {
}
