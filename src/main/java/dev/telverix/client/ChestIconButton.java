/*
 * Inventory-screen widget of 20 by 18 pixels that draws a chest texture and runs the given action
 * when clicked while active. Its x is taken from the supplied position on every render, so it
 * tracks the screen without being moved by hand, and narration reports only its "Terminal" title.
 */
package dev.telverix.client;

import java.util.function.IntSupplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public final class ChestIconButton extends AbstractWidget {

    private static final Identifier ICON = Identifier.fromNamespaceAndPath("ez_storage", "textures/gui/chest.png");

    private final Runnable action;
    private final IntSupplier position;

    public ChestIconButton(int x, int y, Runnable action, IntSupplier position) {
        super(x, y, 20, 18, Component.literal("Terminal"));
        this.action = action;
        this.position = position;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor out, int mouseX, int mouseY, float partial) {
        // Reading the supplier each frame keeps x correct between the tick-based repositioning
        // calls.
        setX(position.getAsInt());
        int x = getX();
        int y = getY();
        // Shift the icon up by half a GUI pixel.
        out.pose().pushMatrix();
        try {
            out.pose().translate(0.0F, -0.5F);
            // Draws the 8 by 8 texture scaled up to 14 by 14, inset 3 pixels from the left and 2
            // from the top of the 20 by 18 area.
            out.blit(RenderPipelines.GUI_TEXTURED, ICON, x + 3, y + 2, 0.0F, 0.0F, 14, 14, 8, 8, 8, 8);
        } finally {
            // Popping in finally keeps the pose stack balanced even if blit throws.
            out.pose().popMatrix();
        }
        this.handleCursor(out);
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        if (this.active) {
            action.run();
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, this.getMessage());
    }
}
