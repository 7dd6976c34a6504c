// Stand-in for Minecraft 26.2's CharacterEvent: one typed character as a code point.
package net.minecraft.client.input;

public record CharacterEvent(int codepoint) {
}
