// Stand-in for Minecraft 26.2's LockIconButton: a 20×20 button showing a locked or unlocked padlock.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class LockIconButton extends Button {
    private static final Identifier LOCKED = Identifier.withDefaultNamespace("widget/locked_button");
    private static final Identifier UNLOCKED = Identifier.withDefaultNamespace("widget/unlocked_button");

    private boolean locked;

    public LockIconButton(int x, int y, Button.OnPress onPress) {
        super(x, y, 20, 20, Component.literal("Lock"), onPress);
    }

    public boolean isLocked() {
        return locked;
    }

    /** Only changes the picture; pressing the button leaves the state to its OnPress. */
    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    @Override
    public void extractContents(GuiGraphicsExtractor out, int mouseX, int mouseY, float partial) {
        out.blitSprite(RenderPipelines.GUI_TEXTURED, locked ? LOCKED : UNLOCKED, getX(), getY(), getWidth(), getHeight());
    }
}
