// Stand-in for Minecraft 26.2's KeyEvent: a pressed key by its GLFW key code.
package net.minecraft.client.input;

public record KeyEvent(int key) {
    public static final int KEY_ESCAPE = 256;
    public static final int KEY_BACKSPACE = 259;
    public static final int KEY_E = 69;
    public static final int KEY_Q = 81;
    public static final int KEY_1 = 49;
    public static final int KEY_9 = 57;

    public boolean isEscape() {
        return key == KEY_ESCAPE;
    }
}
