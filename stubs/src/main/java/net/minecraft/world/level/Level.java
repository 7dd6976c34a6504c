// Stand-in for Minecraft 26.2's Level: the blocks of one dimension and the containers of its storage blocks.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class Level {
    public static final ResourceKey<Level> OVERWORLD = new ResourceKey<>(Identifier.withDefaultNamespace("overworld"));

    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, Container> containers = new HashMap<>();
    private final WorldBorder worldBorder = new WorldBorder(59_999_968);
    private final RegistryAccess registryAccess = new RegistryAccess();

    public ResourceKey<Level> dimension() {
        return OVERWORLD;
    }

    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    /** A storage block gets an empty container of its size; any other block removes it. */
    public void setBlock(BlockPos pos, BlockState state) {
        if (state.isAir()) blocks.remove(pos);
        else blocks.put(pos, state);
        int size = state.getBlock().containerSize();
        if (size > 0) containers.put(pos, new SimpleContainer(size));
        else containers.remove(pos);
    }

    /** The container of the storage block at pos, or null. */
    public Container getContainer(BlockPos pos) {
        return containers.get(pos);
    }

    /** Every storage block's position and container. */
    public Map<BlockPos, Container> containers() {
        return containers;
    }

    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    /** Walks the segment in small steps and returns the first block that is not air, or a miss. */
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 delta = context.getTo().subtract(from);
        int steps = (int) Math.ceil(Math.sqrt(delta.distanceToSqr(new Vec3(0, 0, 0))) / 0.01) + 1;
        BlockPos previous = blockAt(from);
        for (int i = 0; i <= steps; i++) {
            double t = (double) i / steps;
            Vec3 point = from.add(delta.x * t, delta.y * t, delta.z * t);
            BlockPos pos = blockAt(point);
            if (!getBlockState(pos).isAir()) {
                return new BlockHitResult(point, faceBetween(pos, previous), pos, i == 0);
            }
            previous = pos;
        }
        Direction away = faceBetween(previous, blockAt(from));
        return BlockHitResult.miss(context.getTo(), away, blockAt(context.getTo()));
    }

    private static BlockPos blockAt(Vec3 point) {
        return new BlockPos((int) Math.floor(point.x), (int) Math.floor(point.y), (int) Math.floor(point.z));
    }

    /** The face of pos that looks toward the neighbouring position the ray came from. */
    private static Direction faceBetween(BlockPos pos, BlockPos from) {
        int dx = from.getX() - pos.getX();
        int dy = from.getY() - pos.getY();
        int dz = from.getZ() - pos.getZ();
        if (Math.abs(dy) >= Math.abs(dx) && Math.abs(dy) >= Math.abs(dz) && dy != 0) return dy > 0 ? Direction.UP : Direction.DOWN;
        if (Math.abs(dx) >= Math.abs(dz) && dx != 0) return dx > 0 ? Direction.EAST : Direction.WEST;
        return dz > 0 ? Direction.SOUTH : Direction.NORTH;
    }
}
