// Stand-in for Minecraft 26.2's Items: the handful of items of the stand-in world, found by id.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    private static final Map<String, Item> BY_ID = new LinkedHashMap<>();

    public static final Item AIR = register(new Item(Identifier.withDefaultNamespace("air"), "Air", 64));
    public static final Item COBBLESTONE = register(new Item(Identifier.withDefaultNamespace("cobblestone"), "Cobblestone", 64));
    public static final Item OAK_LOG = register(new Item(Identifier.withDefaultNamespace("oak_log"), "Oak Log", 64));
    public static final Item IRON_INGOT = register(new Item(Identifier.withDefaultNamespace("iron_ingot"), "Iron Ingot", 64));
    public static final Item BREAD = register(new Item(Identifier.withDefaultNamespace("bread"), "Bread", 64));
    public static final Item ENDER_PEARL = register(new Item(Identifier.withDefaultNamespace("ender_pearl"), "Ender Pearl", 16));
    public static final Item DIAMOND_PICKAXE = register(new Item(Identifier.withDefaultNamespace("diamond_pickaxe"), "Diamond Pickaxe", 1));
    public static final Item SHULKER_BOX = register(new BlockItem(Blocks.SHULKER_BOX, Identifier.withDefaultNamespace("shulker_box"), "Shulker Box", 1));

    private Items() {
    }

    private static Item register(Item item) {
        BY_ID.put(item.id().toString(), item);
        return item;
    }

    /** The item with that id, or null. */
    public static Item byId(String id) {
        // Unknown ids give null here; Minecraft's item registry is defaulted and gives air
        // instead.
        return BY_ID.get(id);
    }
}
