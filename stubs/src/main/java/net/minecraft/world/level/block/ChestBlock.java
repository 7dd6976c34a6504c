// Stand-in for Minecraft 26.2's ChestBlock: a 27-slot chest that pairs with a neighbour into a double chest.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class ChestBlock extends Block {
    public static final EnumProperty<ChestType> TYPE = new EnumProperty<>("type", ChestType.SINGLE);
    public static final EnumProperty<Direction> FACING = new EnumProperty<>("facing", Direction.NORTH);

    public ChestBlock(String id) {
        super(id);
    }

    @Override
    public int containerSize() {
        return 27;
    }

    /** A left half's partner lies clockwise of its facing, a right half's counter-clockwise. */
    public static BlockPos getConnectedBlockPos(BlockPos pos, BlockState state) {
        Direction facing = state.getValue(FACING);
        return pos.relative(state.getValue(TYPE) == ChestType.LEFT ? facing.getClockWise() : facing.getCounterClockWise());
    }
}
