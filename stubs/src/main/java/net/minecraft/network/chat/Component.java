// Stand-in for Minecraft 26.2's Component: a text, here only plain literals.
package net.minecraft.network.chat;

public interface Component {

    String getString();

    static Component literal(String text) {
        return new Literal(text);
    }

    record Literal(String text) implements Component {
        @Override
        public String getString() {
            return text;
        }

        @Override
        public String toString() {
            return text;
        }
    }
}
