/*
 * Sends block-use packets that ask the server to open storage blocks and then tracks the resulting
 * menu until it may be clicked. All instances share a static rate limit of at most nine opens in a
 * 300 ms window, together with a pacer tied to the server's game time and tick rate. The expected
 * order is requestOpen, then opened with the new menu, then a matching contents packet; only after
 * that are slot packets accepted and clicks sent.
 */
package dev.telverix.client;

import dev.telverix.core.ServerTickPacer;
import dev.telverix.mixin.ClientLevelPredictionAccessor;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.prediction.BlockStatePredictionHandler;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.phys.BlockHitResult;

final class PacketStorageTransport {

    /** How long a recorded open request counts against the limit. */
    private static final long OPEN_WINDOW_NANOS = 300_000_000L;
    /** Maximum open requests allowed within one window. */
    private static final int MAX_OPENS_PER_WINDOW = 9;
    /**
     * Expiry times in the order they were added, so the oldest is always first. The deque is
     * static, so manual clicks recorded through recordInteraction share the same budget.
     */
    private static final Deque<Long> OPEN_DEADLINES = new ArrayDeque<>(MAX_OPENS_PER_WINDOW);
    private static ServerTickPacer tickPacer = new ServerTickPacer();

    private final Minecraft mc;
    private int menuId = -1;
    /**
     * True only after a contents packet matching the tracked menu's slot count has arrived.
     */
    private boolean initialized;

    PacketStorageTransport(Minecraft mc) {
        this.mc = mc;
    }

    void reset() {
        menuId = -1;
        initialized = false;
    }

    boolean canRequestOpen() {
        long now = System.nanoTime();
        expireOpens(now);
        return OPEN_DEADLINES.size() < MAX_OPENS_PER_WINDOW && tickPacer.ready(now);
    }

    /**
     * The pacer is replaced so that game-time data from the previous server does not carry over.
     */
    static void disconnected() {
        OPEN_DEADLINES.clear();
        tickPacer = new ServerTickPacer();
    }

    static void serverTime(long gameTime) {
        tickPacer.observe(gameTime, System.nanoTime());
    }

    static void serverTickRate(float rate) {
        tickPacer.setTickRate(rate);
    }

    private static void expireOpens(long now) {
        // Comparing by subtraction stays correct if System.nanoTime wraps around.
        while (!OPEN_DEADLINES.isEmpty() && now - OPEN_DEADLINES.getFirst() >= 0L) {
            OPEN_DEADLINES.removeFirst();
        }
    }

    static void recordInteraction() {
        long now = System.nanoTime();
        expireOpens(now);
        OPEN_DEADLINES.addLast(now + OPEN_WINDOW_NANOS);
        tickPacer.requested(now);
    }

    /**
     * Replaces the newest deadline with one counted from now, so a confirmed open keeps its slot
     * for a full window; a request at 0 ms acknowledged at 200 ms then expires at 500 ms.
     */
    static void acknowledgeInteraction() {
        if (OPEN_DEADLINES.isEmpty()) {
            return;
        }
        OPEN_DEADLINES.removeLast();
        OPEN_DEADLINES.addLast(System.nanoTime() + OPEN_WINDOW_NANOS);
    }

    boolean requestOpen(BlockHitResult hit) {
        if (!canRequestOpen()
                || mc.player == null
                || mc.player.connection == null
                || mc.level == null
                || !mc.level.getWorldBorder().isWithinBounds(hit.getBlockPos())) {
            return false;
        }
        recordInteraction();

        // The selected hotbar slot is resent first so the server uses the same held slot as the
        // client for the use packet.
        int hotbar = mc.player.getInventory().getSelectedSlot();
        mc.player.connection.send(new ServerboundSetCarriedItemPacket(hotbar));
        BlockStatePredictionHandler prediction =
                ((ClientLevelPredictionAccessor) mc.level).telveRix$getPredictionHandler();
        // The use packet carries the current prediction sequence.
        try (BlockStatePredictionHandler current = prediction.startPredicting()) {
            mc.player.connection.send(new ServerboundUseItemOnPacket(
                    InteractionHand.MAIN_HAND, hit, current.currentSequence()));
        }
        return true;
    }

    /**
     * The open is acknowledged and the old tracking cleared before the new id is stored, so
     * earlier packets cannot mark this menu as initialized.
     */
    void opened(AbstractContainerMenu menu) {
        acknowledgeInteraction();
        reset();
        menuId = menu.containerId;
    }

    boolean receiveContents(ClientboundContainerSetContentPacket packet) {
        if (packet.containerId() != menuId) {
            return false;
        }
        // A contents packet is accepted only while it targets the player's current menu and covers
        // every one of its slots.
        if (mc.player == null || mc.player.containerMenu.containerId != menuId
                || packet.items().size() != mc.player.containerMenu.slots.size()) {
            return false;
        }
        initialized = true;
        return true;
    }

    boolean receiveSlot(ClientboundContainerSetSlotPacket packet) {
        if (!initialized || packet.getContainerId() != menuId) {
            return false;
        }
        int index = packet.getSlot();
        // Slot -1 is accepted as it is; any other index must lie inside the current menu's slot
        // list.
        return index == -1 || mc.player != null && index >= 0 && index < mc.player.containerMenu.slots.size();
    }

    boolean sendClick(AbstractContainerMenu menu, int slot, int button, ContainerInput input) {
        // Slot -999 passes the range check as it is, and button must fit in a signed byte.
        if (mc.player == null || mc.player.connection == null
                || menu != mc.player.containerMenu
                || menu.containerId != menuId
                || !initialized
                || slot != -999 && (slot < 0 || slot >= menu.slots.size())
                || button < Byte.MIN_VALUE || button > Byte.MAX_VALUE
                || mc.gameMode == null) {
            return false;
        }
        mc.gameMode.handleContainerInput(menu.containerId, slot, button, input, mc.player);
        return true;
    }
}
