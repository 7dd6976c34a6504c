// Stand-in for Minecraft 26.2's Property: a named block state property.
package net.minecraft.world.level.block.state.properties;

public abstract class Property<T> {
    private final String name;
    private final T defaultValue;

    protected Property(String name, T defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    public T defaultValue() {
        return defaultValue;
    }

    @Override
    public String toString() {
        // Name only; Minecraft's also lists class and values.
        return name;
    }
}
