// Stand-in for Minecraft 26.2's Blocks: the few blocks of the stand-in world.
package net.minecraft.world.level.block;

public final class Blocks {
    public static final Block AIR = new Block("air");
    public static final Block STONE = new Block("stone");
    public static final ChestBlock CHEST = new ChestBlock("chest");
    public static final BarrelBlock BARREL = new BarrelBlock("barrel");
    public static final ShulkerBoxBlock SHULKER_BOX = new ShulkerBoxBlock("shulker_box");

    private Blocks() {
    }
}
