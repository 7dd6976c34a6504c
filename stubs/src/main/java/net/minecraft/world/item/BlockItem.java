// Stand-in for Minecraft 26.2's BlockItem: an item that stands for a block.
package net.minecraft.world.item;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Identifier id, String name, int maxStackSize) {
        super(id, name, maxStackSize);
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }
}
