// Stand-in for Minecraft 26.2's MouseHandler: turns the start's mouse commands at GUI positions into events for the current screen.
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;

public class MouseHandler {
    /** A second press of the same button on the same screen within this time is a double-click. */
    private static final long DOUBLE_CLICK_NANOS = 250_000_000L;

    private final Minecraft minecraft;
    private double xpos;
    private double ypos;
    private int heldButton = -1;
    private boolean heldShift;
    private Screen lastPressScreen;
    private int lastPressButton = -1;
    private long lastPressTime;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }

    /** Moves the mouse without sending anything. */
    public void move(double x, double y) {
        xpos = x;
        ypos = y;
    }

    /**
     * Presses a button (0 left, 1 right) at the mouse; the button stays held until release. It is a double-click
     * when forced, or when the previous press the screen took was the same button on the same screen within 250 ms.
     */
    public void press(int button, boolean shift, boolean forceDoubleClick) {
        heldButton = button;
        heldShift = shift;
        Screen screen = minecraft.gui.screen();
        if (screen == null) {
            return;
        }
        long now = System.nanoTime();
        boolean doubleClick = forceDoubleClick
                || screen == lastPressScreen && button == lastPressButton && now - lastPressTime < DOUBLE_CLICK_NANOS;
        if (screen.mouseClicked(new MouseButtonEvent(xpos, ypos, button, shift), doubleClick)) {
            lastPressScreen = screen;
            lastPressButton = button;
            lastPressTime = now;
        }
    }

    /** Moves the mouse to (x, y) with the held button, telling the screen how far it moved. */
    public void drag(double x, double y) {
        double dx = x - xpos;
        double dy = y - ypos;
        move(x, y);
        Screen screen = minecraft.gui.screen();
        if (heldButton >= 0 && screen != null) {
            screen.mouseDragged(new MouseButtonEvent(x, y, heldButton, heldShift), dx, dy);
        }
    }

    /** Releases a button at the mouse. */
    public void release(int button) {
        boolean shift = heldShift;
        heldButton = -1;
        heldShift = false;
        Screen screen = minecraft.gui.screen();
        if (screen != null) {
            screen.mouseReleased(new MouseButtonEvent(xpos, ypos, button, shift));
        }
    }

    /** Turns the wheel at the mouse; negative is down. */
    public void scroll(double amount) {
        Screen screen = minecraft.gui.screen();
        if (screen != null) {
            screen.mouseScrolled(xpos, ypos, 0, amount);
        }
    }
}
