/*
 * Keeps the client-side state that links a manual chest open to the persistent item cache, and
 * places two widgets: a chest icon on the inventory screen that starts a terminal session, and a
 * lock button on a manually opened container that toggles its exclusion. A block click recorded by
 * manualInteract is turned into a tracked menu by manualOpened only if a storage menu opens within
 * five seconds. Contents and slot packets for that menu id then copy its storage slots into the
 * cache, and manualClosed takes a last copy and saves. While a terminal session exists, manual
 * tracking and the lock button are skipped, and a change of world key rebuilds the cache and drops
 * all manual state.
 */
package dev.telverix;

import dev.telverix.client.ChestIconButton;
import dev.telverix.client.ContainerLockButton;
import dev.telverix.client.PersistentCache;
import dev.telverix.client.TerminalSession;
import dev.telverix.core.ChestKey;
import dev.telverix.mixin.ContainerPositionAccessor;
import dev.telverix.mixin.ScreenInvoker;

import java.util.ArrayList;
import java.util.Objects;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.LockIconButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;

public final class TelveRix {

    /**
     * At most one session is held; while it is non-null, manual hits, snapshots and the lock
     * button are all ignored.
     */
    private static TerminalSession session;
    private static PersistentCache cache;
    /**
     * World key the current cache was built for; cache() compares against it to notice a world
     * change.
     */
    private static String cacheWorld;
    /**
     * Block position and wall-clock time of the last manual click, consumed by manualOpened.
     */
    private static BlockPos lastManualHit;
    private static long lastManualHitTime;
    private static ChestKey manualKey;
    /**
     * Id of the tracked manual menu; -1 means none, so packets for any real menu id fall through.
     */
    private static int manualMenuId = -1;
    /**
     * Every key belonging to the opened container; exclusion is read and written for this whole
     * set.
     */
    private static Set<ChestKey> manualKeys = Set.of();
    /**
     * Screen and widget the lock button was last added to, used to move the existing button
     * instead of adding a second one.
     */
    private static AbstractContainerScreen<?> lockScreen;
    private static LockIconButton lockWidget;
    private static InventoryScreen iconInventoryScreen;
    private static ChestIconButton iconWidget;

    private TelveRix() {
    }

    /**
     * manualClosed runs before the cache is cleared so its final snapshot and save go to the cache
     * still in use.
     */
    public static void disconnected() {
        if (session != null) {
            session.disconnected();
        }
        TerminalSession.resetServerTiming();
        manualClosed();
        cache = null;
        cacheWorld = null;
        lastManualHit = null;
        iconInventoryScreen = null;
        iconWidget = null;
    }

    /**
     * The icon is re-placed on every tick while its inventory screen is shown, so it follows
     * changes to the screen's left and top positions.
     */
    public static void tick(Minecraft client) {
        if (client.gui.screen() == iconInventoryScreen && iconWidget != null) {
            positionInventoryIcon(iconInventoryScreen);
        }

        // A session is closed once another screen is showing, unless it is still waiting for the
        // server, when a different screen is expected.
        if (session != null && session.isOpen() && client.gui.screen() != session.screen() && !session.isWaitingForServer()) {
            session.close();
        }
    }

    /**
     * Runs on every screen init, including repeated inits of the same screen, so existing widgets
     * are reused rather than duplicated.
     */
    public static void screenInitialized(Screen screen, int height) {
        Minecraft client = Minecraft.getInstance();
        addContainerLock(client, screen);
        if (!(screen instanceof InventoryScreen inventory) || client.player == null) {
            return;
        }
        // Same screen re-initialised with the icon still attached: only move it.
        if (iconInventoryScreen == inventory && iconWidget != null && screen.children().contains(iconWidget)) {
            positionInventoryIcon(inventory);
            return;
        }
        // The last argument lets the button recompute its x on each render.
        ChestIconButton icon = new ChestIconButton(
                inventoryIconX(inventory),
                inventoryIconY(inventory),
                () -> openTerminal(client),
                () -> inventoryIconX(inventory)
        );
        iconInventoryScreen = inventory;
        iconWidget = icon;
        ((ScreenInvoker) screen).telveRix$addRenderableWidget(icon);
    }

    /**
     * Left edge plus the midpoint of the x of menu slots 16 and 17, minus 2; for example leftPos
     * 100 with slot x values 8 and 26 gives 100 + 17 - 2 = 115.
     */
    private static int inventoryIconX(InventoryScreen screen) {
        return ((ContainerPositionAccessor) screen).telveRix$getLeftPos()
                + (screen.getMenu().getSlot(16).x
                + screen.getMenu().getSlot(17).x) / 2
                - 2;
    }

    /**
     * Top edge plus slot 0's y plus 29, placing the icon a fixed distance below that slot.
     */
    private static int inventoryIconY(InventoryScreen screen) {
        return ((ContainerPositionAccessor) screen).telveRix$getTopPos()
                + screen.getMenu().getSlot(0).y
                + 29;
    }

    /**
     * Needs iconWidget to be non-null; the callers check this first.
     */
    private static void positionInventoryIcon(InventoryScreen screen) {
        iconWidget.setX(inventoryIconX(screen));
        iconWidget.setY(inventoryIconY(screen));
    }

    /**
     * The lock is added only for a tracked manual open with no session, and only when the screen's
     * menu is both the player's current menu and the recorded menu id.
     */
    private static void addContainerLock(Minecraft client, Screen screen) {
        if (session != null || manualKey == null || client.player == null
                || !(screen instanceof AbstractContainerScreen<?> container)
                || container.getMenu() != client.player.containerMenu
                || container.getMenu().containerId != manualMenuId) {
            return;
        }

        ContainerPositionAccessor position = (ContainerPositionAccessor) screen;
        // Placed 18 pixels in from the right edge of the image and 3 down from its top; with
        // leftPos 100 and width 176 that is x 258.
        int x = position.telveRix$getLeftPos() + position.telveRix$getImageWidth() - 18;
        int y = position.telveRix$getTopPos() + 3;
        // A re-init of the same screen keeps the attached button and only moves it.
        if (lockScreen == container && lockWidget != null && screen.children().contains(lockWidget)) {
            lockWidget.setX(x);
            lockWidget.setY(y);
            return;
        }

        LockIconButton button = new ContainerLockButton(x, y, ignored -> toggleContainerLock(client, container));
        button.setSize(12, 12);
        button.setMessage(Component.literal("Exclude from Terminal"));
        button.setTooltip(Tooltip.create(Component.literal("Exclude from Terminal")));
        // The starting icon state reflects whether the container's key set is already excluded.
        button.setLocked(cache(client).isExcluded(manualKeys));
        lockScreen = container;
        lockWidget = button;
        ((ScreenInvoker) screen).telveRix$addRenderableWidget(button);
    }

    /**
     * The click may arrive after the screen, menu or session has changed, so every condition from
     * addContainerLock is checked again.
     */
    private static void toggleContainerLock(Minecraft client, AbstractContainerScreen<?> screen) {
        if (session != null || client.player == null || client.gui.screen() != screen || screen != lockScreen
                || manualKey == null || client.player.containerMenu != screen.getMenu()
                || screen.getMenu().containerId != manualMenuId) {
            return;
        }

        PersistentCache persistence = cache(client);
        boolean excluded = !persistence.isExcluded(manualKeys);
        persistence.setExcluded(manualKeys, excluded);
        lockWidget.setLocked(excluded);
        // Removing the exclusion stores the current contents at once, because snapshots are
        // skipped while a container is excluded.
        if (!excluded) {
            manualSnapshot();
        }
        persistence.save();
    }

    /**
     * Builds a new cache when none exists or the world key differs, saving the old one first.
     * Manual state and the lock widget are reset because their keys belong to the old world.
     * Objects.equals lets a null world key compare equal to a null cacheWorld.
     */
    public static synchronized PersistentCache cache(Minecraft client) {
        String world = TerminalSession.worldKey(client);
        if (cache == null || !Objects.equals(world, cacheWorld)) {
            if (cache != null) {
                cache.save();
            }
            cache = new PersistentCache(client, world);
            cacheWorld = world;
            manualKey = null;
            manualMenuId = -1;
            manualKeys = Set.of();
            lockScreen = null;
            lockWidget = null;
        }
        return cache;
    }

    public static TerminalSession session() {
        return session;
    }

    /**
     * Any existing session is closed and manual tracking ends, saving the cache, before the new
     * session is shown.
     */
    public static void openTerminal(Minecraft client) {
        if (client.player == null || client.level == null) {
            return;
        }
        if (session != null) {
            session.close();
        }
        manualClosed();
        session = new TerminalSession(client);
        session.show();
    }

    /**
     * Only clears the field when the closing session is the current one, so a late close from a
     * replaced session leaves the new one in place.
     */
    public static void sessionClosed(TerminalSession closed) {
        if (session == closed) {
            session = null;
        }
    }

    public static void manualInteract(BlockHitResult hit) {
        // The interaction is counted against the shared open limit even during a session; only the
        // position tracking is skipped.
        TerminalSession.recordInteraction();
        if (session != null) {
            return;
        }
        lastManualHit = hit.getBlockPos().immutable();
        lastManualHitTime = System.currentTimeMillis();
    }

    public static void manualOpened() {
        // A menu that opens more than 5000 ms after the recorded click is not linked to that
        // click.
        if (session != null || lastManualHit == null || System.currentTimeMillis() - lastManualHitTime > 5_000) {
            return;
        }

        TerminalSession.acknowledgeInteraction();
        Minecraft client = Minecraft.getInstance();
        BlockPos pos = lastManualHit;
        // The hit is cleared before the remaining checks so one click can be linked to at most one
        // open.
        lastManualHit = null;
        if (client.level == null || client.player == null || !TerminalSession.isStorageMenu(client.player.containerMenu)) {
            return;
        }
        AbstractContainerMenu real = client.player.containerMenu;

        // The clicked block must itself be a storage block, not just the open menu.
        if (!TerminalSession.isStorage(client.level.getBlockState(pos))) {
            return;
        }
        // Calling cache first lets a world change reset the manual fields before they are set
        // below, instead of wiping them afterwards.
        cache(client);
        manualKey = TerminalSession.keyFor(client, pos);
        manualKeys = TerminalSession.containerKeys(client, pos);
        manualMenuId = real.containerId;
        addContainerLock(client, client.gui.screen());
    }

    /**
     * Full contents for the tracked menu replace its cached copy.
     */
    public static void manualContents(ClientboundContainerSetContentPacket packet) {
        if (session != null) {
            return;
        }
        if (packet.containerId() == manualMenuId) {
            manualSnapshot();
        }
    }

    /**
     * Single slot updates also re-snapshot the whole storage area, not only the changed slot.
     */
    public static void manualSlot(ClientboundContainerSetSlotPacket packet) {
        if (session != null) {
            return;
        }
        if (packet.getContainerId() == manualMenuId) {
            manualSnapshot();
        }
    }

    /**
     * Copies the first storageSlots(menu) slots into the cache under manualKey. The copies keep
     * later changes in the open menu from reaching the cached list, and nothing is stored while
     * the container is excluded or the menu id has changed.
     */
    private static void manualSnapshot() {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null || client.level == null) {
            return;
        }
        PersistentCache persistence = cache(client);
        if (manualKey == null
                || !TerminalSession.isStorageMenu(client.player.containerMenu)
                || client.player.containerMenu.containerId != manualMenuId
                || persistence.isExcluded(manualKeys)) {
            return;
        }
        AbstractContainerMenu menu = client.player.containerMenu;
        ArrayList<ItemStack> stacks = new ArrayList<>(TerminalSession.storageSlots(menu));
        for (int i = 0; i < TerminalSession.storageSlots(menu); i++) {
            stacks.add(menu.getSlot(i).getItem().copy());
        }
        persistence.put(manualKey, stacks);
    }

    public static void manualClosed() {
        // The snapshot has to come before manualKey and manualMenuId are cleared, since it needs
        // both.
        manualSnapshot();
        manualKey = null;
        manualMenuId = -1;
        manualKeys = Set.of();
        lockScreen = null;
        lockWidget = null;
        if (cache != null) {
            cache.save();
        }
    }
}
