// Stand-in for Minecraft 26.2's KeyboardHandler: turns the start's key names and typed text into events for the current screen.
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;

public class KeyboardHandler {
    private final Minecraft minecraft;

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Presses the named key: escape, backspace, e, q or 1..9. */
    public void press(String name) {
        int key = switch (name) {
            case "escape" -> KeyEvent.KEY_ESCAPE;
            case "backspace" -> KeyEvent.KEY_BACKSPACE;
            case "e" -> KeyEvent.KEY_E;
            case "q" -> KeyEvent.KEY_Q;
            case "1", "2", "3", "4", "5", "6", "7", "8", "9" -> KeyEvent.KEY_1 + name.charAt(0) - '1';
            default -> throw new IllegalArgumentException("unknown key: " + name);
        };
        Screen screen = minecraft.gui.screen();
        if (screen != null) {
            screen.keyPressed(new KeyEvent(key));
        }
    }

    /** Types the text one character at a time. */
    public void type(String text) {
        Screen screen = minecraft.gui.screen();
        if (screen != null) {
            text.codePoints().forEach(codePoint -> screen.charTyped(new CharacterEvent(codePoint)));
        }
    }
}
