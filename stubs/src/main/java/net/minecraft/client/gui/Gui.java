// Stand-in for Minecraft 26.2's Gui: holds the current screen on a fixed 427×240 GUI.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
    public static final int WIDTH = 427;
    public static final int HEIGHT = 240;

    private Screen screen;

    /** The stand-in needs nothing from the client itself. */
    public Gui(Minecraft minecraft) {
    }

    public Screen screen() {
        return screen;
    }

    /** The old screen is told it was removed, then the new one (if any) is laid out. */
    public void setScreen(Screen screen) {
        if (this.screen != null) {
            this.screen.removed();
        }
        this.screen = screen;
        if (screen != null) {
            screen.init(WIDTH, HEIGHT);
        }
    }
}
