// Stand-in for Minecraft 26.2's BarrelBlock: a 27-slot storage block.
package net.minecraft.world.level.block;

public class BarrelBlock extends Block {

    public BarrelBlock(String id) {
        super(id);
    }

    @Override
    public int containerSize() {
        return 27;
    }
}
