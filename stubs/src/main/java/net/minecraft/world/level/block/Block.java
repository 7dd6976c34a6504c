// Stand-in for Minecraft 26.2's Block: a kind of block, with its default state.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final String id;
    private final BlockState defaultState;

    public Block(String id) {
        this.id = id;
        this.defaultState = new BlockState(this, java.util.Map.of());
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    /** Storage blocks keep a container of this many slots in the world; others none. */
    public int containerSize() {
        return 0;
    }

    @Override
    public String toString() {
        return "Block{minecraft:" + id + "}";
    }
}
