// Stand-in for Minecraft 26.2's Item: a kind of item with its name and stack size.
package net.minecraft.world.item;

import net.minecraft.resources.Identifier;

public class Item {
    private final Identifier id;
    private final String name;
    private final int maxStackSize;

    public Item(Identifier id, String name, int maxStackSize) {
        this.id = id;
        this.name = name;
        this.maxStackSize = maxStackSize;
    }

    public Identifier id() {
        return id;
    }

    public String name() {
        return name;
    }

    public int getDefaultMaxStackSize() {
        return maxStackSize;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
