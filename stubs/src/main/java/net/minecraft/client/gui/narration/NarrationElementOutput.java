// Stand-in for Minecraft 26.2's NarrationElementOutput: where a widget adds what the narrator says.
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

public interface NarrationElementOutput {
    void add(NarratedElementType type, Component contents);
}
