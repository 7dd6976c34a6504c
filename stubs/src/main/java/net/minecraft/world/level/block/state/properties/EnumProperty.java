// Stand-in for Minecraft 26.2's EnumProperty: a property whose values are an enum's constants.
package net.minecraft.world.level.block.state.properties;

public class EnumProperty<T extends Enum<T>> extends Property<T> {

    public EnumProperty(String name, T defaultValue) {
        super(name, defaultValue);
    }
}
