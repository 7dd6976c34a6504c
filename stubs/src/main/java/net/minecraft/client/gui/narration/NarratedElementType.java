// Stand-in for Minecraft 26.2's NarratedElementType: which part of a widget a narration describes.
package net.minecraft.client.gui.narration;

public enum NarratedElementType {
    TITLE
}
