// Stand-in for Minecraft 26.2's IntegratedServer: the singleplayer server. It answers the player's
// packets on its next tick: it opens storage menus, forgets closed ones, closes a menu whose block
// is gone or out of reach, sends the tick rate and the game time, and saves the containers' and
// the player's items when the player leaves.
package net.minecraft.client.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundContainerClosePacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.network.protocol.game.ClientboundTickingStatePacket;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.world.CompoundContainer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.ShulkerBoxBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

public class IntegratedServer {
    /** Squared distance from the eyes to a block's centre within which it can be used. */
    private static final double REACH_SQUARED = 36;

    private final Path worldPath;
    private final Level level;
    private Player player;
    private final Deque<Packet> incoming = new ArrayDeque<>();
    private final List<Packet> outgoing = new ArrayList<>();
    private long gameTime;
    private int containerCounter;
    private int openContainerId = -1;
    private BlockPos openBlock;
    private boolean running = true;

    public IntegratedServer(Path worldPath, Level level) {
        this.worldPath = worldPath;
        this.level = level;
    }

    /** The player joins: the client learns the tick rate and the time. */
    public void addPlayer(Player player) {
        this.player = player;
        outgoing.add(new ClientboundTickingStatePacket(20, false));
        outgoing.add(new ClientboundSetTimePacket(gameTime));
    }

    public Path getWorldPath(LevelResource resource) {
        return worldPath.resolve(resource.id()).normalize();
    }

    public Level overworld() {
        return level;
    }

    public void receive(Packet packet) {
        if (running) incoming.add(packet);
    }

    /** The player leaves: the world is saved. */
    public void disconnect() {
        running = false;
        incoming.clear();
        outgoing.clear();
        JsonObject save = new JsonObject();
        level.containers().forEach((pos, container) -> save.add(pos.getX() + " " + pos.getY() + " " + pos.getZ(), items(container)));
        save.add("player", items(player.getInventory()));
        try {
            // The game stores containers as NBT in its region files; here every container and the
            // inventory go into one JSON object.
            Files.writeString(worldPath.resolve("containers.json"), save.toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The contents of the containers and the inventory as they were saved, if the world was saved before. */
    public void load() throws IOException {
        Path file = worldPath.resolve("containers.json");
        if (!Files.exists(file)) return;
        JsonObject save = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        level.containers().forEach((pos, container) -> {
            JsonElement saved = save.get(pos.getX() + " " + pos.getY() + " " + pos.getZ());
            if (saved != null) setItems(container, saved.getAsJsonArray());
        });
        setItems(player.getInventory(), save.getAsJsonArray("player"));
    }

    private JsonArray items(Container container) {
        JsonArray items = new JsonArray();
        for (int i = 0; i < container.getContainerSize(); i++) {
            items.add(ItemStack.OPTIONAL_CODEC.encodeStart(JsonOps.INSTANCE, container.getItem(i)).getOrThrow());
        }
        return items;
    }

    private static void setItems(Container container, JsonArray items) {
        for (int i = 0; i < items.size() && i < container.getContainerSize(); i++) {
            container.setItem(i, ItemStack.OPTIONAL_CODEC.parse(JsonOps.INSTANCE, items.get(i)).getOrThrow());
        }
    }

    /** Handles what arrived since the last tick and returns the replies for the client. */
    public List<Packet> tick() {
        if (!running) return List.of();
        gameTime++;
        while (!incoming.isEmpty()) handle(incoming.poll());
        if (openBlock != null && !stillValid(openBlock)) {
            outgoing.add(new ClientboundContainerClosePacket(openContainerId));
            openBlock = null;
            openContainerId = -1;
        }
        if (gameTime % 20 == 0) outgoing.add(new ClientboundSetTimePacket(gameTime));
        List<Packet> replies = List.copyOf(outgoing);
        outgoing.clear();
        return replies;
    }

    private void handle(Packet packet) {
        switch (packet) {
            // Only the hit position is read: the hand is ignored and, unlike the game, the
            // sequence is never acknowledged back to the client.
            case ServerboundUseItemOnPacket use -> useItemOn(use.getHitResult().getBlockPos());
            case ServerboundContainerClosePacket close -> {
                if (close.containerId() == openContainerId) {
                    openContainerId = -1;
                    openBlock = null;
                }
            }
            // Any slot number is stored here, while the game ignores a selected slot outside the
            // hotbar range 0 to 8.
            case ServerboundSetCarriedItemPacket carried -> player.getInventory().setSelectedSlot(carried.getSlot());
            default -> {
            }
        }
    }

    private boolean stillValid(BlockPos pos) {
        return level.getContainer(pos) != null
                && player.getEyePosition().distanceToSqr(Vec3.atCenterOf(pos)) <= REACH_SQUARED;
    }

    /**
     * Sneaking with an item in hand uses the item instead, which does nothing here; a chest with a
     * block on top of it does not open.
     */
    private void useItemOn(BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        Container container = level.getContainer(pos);
        // Any non-air block above a chest keeps it shut here; in the game only a solid block that
        // conducts redstone, or a sitting cat, does.
        if (container == null || !stillValid(pos)
                || state.getBlock() instanceof ChestBlock && !level.getBlockState(pos.above()).isAir()
                || player.isSecondaryUseActive() && !(player.getMainHandItem().isEmpty() && player.getOffhandItem().isEmpty())) {
            return;
        }
        MenuType<?> type = MenuType.GENERIC_9x3;
        Component title = Component.literal("Chest");
        if (state.getBlock() instanceof ChestBlock && state.getValue(ChestBlock.TYPE) != ChestType.SINGLE) {
            BlockPos other = ChestBlock.getConnectedBlockPos(pos, state);
            Container partner = level.getContainer(other);
            if (partner != null && level.getBlockState(other).getBlock() instanceof ChestBlock) {
                boolean right = state.getValue(ChestBlock.TYPE) == ChestType.RIGHT;
                container = right ? new CompoundContainer(container, partner) : new CompoundContainer(partner, container);
                type = MenuType.GENERIC_9x6;
                title = Component.literal("Large Chest");
            }
        } else if (state.getBlock() instanceof BarrelBlock) {
            title = Component.literal("Barrel");
        } else if (state.getBlock() instanceof ShulkerBoxBlock) {
            type = MenuType.SHULKER_BOX;
            title = Component.literal("Shulker Box");
        }
        containerCounter = containerCounter % 100 + 1;
        openContainerId = containerCounter;
        openBlock = pos;
        AbstractContainerMenu menu = type.create(openContainerId, player.getInventory(), container);
        List<ItemStack> items = menu.slots.stream().map(slot -> slot.getItem().copy()).toList();
        outgoing.add(new ClientboundOpenScreenPacket(openContainerId, type, title, container));
        // The state id is always 0 here, whereas the game sends the menu's own state id and raises
        // it on each full sync.
        outgoing.add(new ClientboundContainerSetContentPacket(openContainerId, 0, items, ItemStack.EMPTY));
    }
}
