// Stand-in for Minecraft 26.2's EditBox: a one-line text field that takes typed characters and backspace while focused.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            changed(value.substring(0, maxLength));
        }
    }

    public void setValue(String value) {
        changed(value.length() > maxLength ? value.substring(0, maxLength) : value);
    }

    public String getValue() {
        return value;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    /** Called with the new value on every change. */
    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    /** While focused, a printable character is appended if it fits within the max length. */
    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!isFocused() || !active || Character.isISOControl(event.codepoint())) {
            return false;
        }
        String typed = Character.toString(event.codepoint());
        if (value.length() + typed.length() <= maxLength) {
            changed(value + typed);
        }
        return true;
    }

    /** While focused, backspace removes the last character. */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!isFocused() || !active || event.key() != KeyEvent.KEY_BACKSPACE) {
            return false;
        }
        if (!value.isEmpty()) {
            changed(value.substring(0, value.offsetByCodePoints(value.length(), -1)));
        }
        return true;
    }

    private void changed(String newValue) {
        value = newValue;
        if (responder != null) {
            responder.accept(value);
        }
    }

    /** The value, or the hint in grey while the value is empty, and a cursor after it while focused. */
    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor out, int mouseX, int mouseY, float partial) {
        int textX = getX() + 4;
        int textY = getY() + (getHeight() - 8) / 2;
        if (!value.isEmpty()) {
            out.text(font, value, textX, textY, 0xFFE0E0E0, true);
        } else if (hint != null) {
            out.text(font, hint, textX, textY, 0xFF707070, false);
        }
        if (isFocused()) {
            out.text(font, "_", textX + font.width(value), textY, 0xFFE0E0E0, true);
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, getMessage());
    }
}
