// Stand-in for Minecraft 26.2's GuiGraphicsExtractor: records one frame's drawing as text lines, at screen positions.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

public class GuiGraphicsExtractor {
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final Deque<String> scissors = new ArrayDeque<>();
    private final List<String> lines = new ArrayList<>();
    private String tooltip;

    public Matrix3x2fStack pose() {
        return pose;
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        text(font, text.getString(), x, y, color, shadow);
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        lines.add("text \"" + text + "\" " + at(x, y) + " " + color(color) + (shadow ? " shadow" : ""));
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
            int textureWidth, int textureHeight) {
        blit(pipeline, texture, x, y, u, v, width, height, width, height, textureWidth, textureHeight);
    }

    /** Draws the region (u, v, regionWidth, regionHeight) of the texture stretched to width × height. */
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
            int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        lines.add("blit " + texture + " " + area(x, y, x + width, y + height));
    }

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height) {
        lines.add("sprite " + sprite + " " + area(x, y, x + width, y + height));
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        lines.add("fill " + area(x1, y1, x2, y2) + " " + color(color));
    }

    /** Later drawing is cut to this area until the matching disableScissor. */
    public void enableScissor(int x1, int y1, int x2, int y2) {
        String area = area(x1, y1, x2, y2);
        scissors.push(area);
        lines.add("scissor " + area);
    }

    public void disableScissor() {
        if (scissors.isEmpty()) {
            throw new IllegalStateException("disableScissor without enableScissor");
        }
        lines.add("end scissor " + scissors.pop());
    }

    /** The frame's tooltip, drawn last at (x, y); a later call replaces an earlier one. */
    public void setTooltipForNextFrame(Component text, int x, int y) {
        tooltip = "tooltip \"" + text.getString() + "\" at " + x + "," + y;
    }

    /** An item drawn in a slot at (x, y), with its count. */
    public void item(ItemStack stack, int x, int y) {
        lines.add("item " + describe(stack) + " " + at(x, y));
    }

    /** The stack held on the mouse cursor, drawn at the mouse (x, y). */
    public void cursorItem(ItemStack stack, int x, int y) {
        lines.add("cursor " + describe(stack) + " " + at(x, y));
    }

    /** The recorded frame, one line per drawn thing in drawing order, then the tooltip. */
    public List<String> lines() {
        List<String> frame = new ArrayList<>(lines);
        if (tooltip != null) {
            frame.add(tooltip);
        }
        return frame;
    }

    private static String describe(ItemStack stack) {
        return stack.isEmpty() ? "empty" : "\"" + stack.getHoverName().getString() + "\" x" + stack.getCount();
    }

    private String at(int x, int y) {
        return "at " + point(x, y);
    }

    private String area(int x1, int y1, int x2, int y2) {
        return "from " + point(x1, y1) + " to " + point(x2, y2);
    }

    /** The point moved by the current pose, as whole numbers where it lands on whole pixels. */
    private String point(int x, int y) {
        Vector2f p = pose.transformPosition(x, y, new Vector2f());
        return number(p.x) + "," + number(p.y);
    }

    private static String number(float value) {
        return value == Math.rint(value) ? Integer.toString((int) value) : Float.toString(value);
    }

    private static String color(int color) {
        return String.format("#%08x", color);
    }
}
