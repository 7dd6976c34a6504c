// Stand-in for Minecraft 26.2's AbstractWidget: a rectangle on a screen with a message, tooltip, focus and left-click.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * A rectangular widget that draws only while visible and takes left clicks; unlike Minecraft's
 * AbstractWidget, it keeps no hovered state between frames.
 */
public abstract class AbstractWidget implements GuiEventListener, Renderable {
    public boolean active = true;
    public boolean visible = true;
    private int x;
    private int y;
    private int width;
    private int height;
    private Component message;
    private Tooltip tooltip;
    private boolean focused;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    /** Lets a visible widget draw itself, and sets its tooltip while the mouse is over it. */
    @Override
    public void extractRenderState(GuiGraphicsExtractor out, int mouseX, int mouseY, float partial) {
        if (!visible) {
            return;
        }
        extractWidgetRenderState(out, mouseX, mouseY, partial);
        if (tooltip != null && isMouseOver(mouseX, mouseY)) {
            out.setTooltipForNextFrame(tooltip.message(), mouseX, mouseY);
        }
    }

    protected abstract void extractWidgetRenderState(GuiGraphicsExtractor out, int mouseX, int mouseY, float partial);

    protected abstract void updateWidgetNarration(NarrationElementOutput output);

    /** The stand-in has no mouse cursor shapes. */
    protected void handleCursor(GuiGraphicsExtractor out) {
    }

    /** A left click on an active, visible widget. */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (!active || event.button() != 0 || !isMouseOver(event.x(), event.y())) {
            return false;
        }
        // Minecraft plays the widget's click sound before onClick; this stub plays no sound.
        onClick(event, doubleClick);
        return true;
    }

    public void onClick(MouseButtonEvent event, boolean doubleClick) {
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return visible && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    @Override
    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean isFocused() {
        return focused;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public Component getMessage() {
        return message;
    }

    public void setMessage(Component message) {
        this.message = message;
    }

    public Tooltip getTooltip() {
        return tooltip;
    }

    public void setTooltip(Tooltip tooltip) {
        this.tooltip = tooltip;
    }
}
