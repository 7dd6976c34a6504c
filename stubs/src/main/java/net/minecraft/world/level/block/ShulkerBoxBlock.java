// Stand-in for Minecraft 26.2's ShulkerBoxBlock: a 27-slot storage block that refuses shulker boxes.
package net.minecraft.world.level.block;

public class ShulkerBoxBlock extends Block {

    public ShulkerBoxBlock(String id) {
        super(id);
    }

    @Override
    public int containerSize() {
        return 27;
    }
}
