/*
 * Lock button that keeps LockIconButton's locked state and press handling but draws its own closed
 * or open lock texture, chosen by isLocked and stretched to the widget's current size.
 */
package dev.telverix.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.LockIconButton;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

public final class ContainerLockButton extends LockIconButton {

    private static final Identifier LOCKED =
            Identifier.fromNamespaceAndPath("ez_storage", "textures/gui/lock_closed.png");
    private static final Identifier UNLOCKED =
            Identifier.fromNamespaceAndPath("ez_storage", "textures/gui/lock_open.png");

    public ContainerLockButton(int x, int y, Button.OnPress action) {
        super(x, y, action);
    }

    @Override
    public void extractContents(GuiGraphicsExtractor out, int mouseX, int mouseY, float partial) {
        // The 16 by 16 texture is scaled to getWidth by getHeight, which is 12 by 12 after the
        // size set where this button is created.
        out.blit(RenderPipelines.GUI_TEXTURED, isLocked() ? LOCKED : UNLOCKED,
                getX(), getY(), 0.0F, 0.0F, getWidth(), getHeight(), 16, 16, 16, 16);
    }
}
