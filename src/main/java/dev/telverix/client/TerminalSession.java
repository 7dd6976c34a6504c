/*
 * Runs a client-side storage terminal over the containers within five blocks of the player.
 * Construction discovers them, loads their cached contents into a TerminalModel and writes empty
 * placeholders for containers never read. Gestures from the screen enter through dispatch and
 * become Work records in the `clicks` queue, and `preview` shows the predicted result of
 * everything queued. pump, driven by tick and by the server callbacks, opens each needed container
 * with openPhysical, waits for serverOpened and then serverContents, and lets performNext forward
 * real slot clicks before re-snapshotting the chest into the cache. Scans and stack consolidation
 * reuse the same open/wait cycle, and the shared flags opening, active, awaitingContents,
 * scanning, consolidating and queuePaused decide which step may run on each tick.
 */
package dev.telverix.client;

import dev.telverix.TelveRix;
import dev.telverix.core.ChestKey;
import dev.telverix.core.SlotAddress;
import dev.telverix.core.StackConsolidator;
import dev.telverix.core.TerminalModel;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.ShulkerBoxMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.ShulkerBoxBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Client-local lifecycle and protocol coordinator for one terminal session. */
public final class TerminalSession {

    private static final Logger LOG = LoggerFactory.getLogger("EZ Storage");

    private final Minecraft mc;
    private final PacketStorageTransport storageTransport;
    /**
     * storageSlots treats every storage menu as ending with these 36 player slots. Player
     * addresses 0 to 35 are resolved against them, and SWAP buttons 0 to 8 name hotbar slots
     * within that range.
     */
    private static final int PLAYER_SLOTS = 36;
    private final PersistentCache persistence;
    /**
     * Display model fed by every snapshot and placeholder; visible() and the view rearrangements
     * read and change it, never the cache.
     */
    private final TerminalModel<ItemStack> model = new TerminalModel<>();
    /**
     * Containers in reach, keyed by canonical ChestKey in discovery order. Both halves of a double
     * chest share one entry, which holds the position of the nearer half.
     */
    private final LinkedHashMap<ChestKey, Target> nearby = new LinkedHashMap<>();

    /**
     * Pending work in execution order. performNext only ever acts on the head, enqueue may insert
     * earlier to group work by chest, and callers cap its size at 1024.
     */
    private final Deque<Work> clicks = new ArrayDeque<>();
    /**
     * Predicted stack per address after all queued work. refreshPreview rebuilds it, and
     * displayStack reads it before falling back to the cache or live inventory.
     */
    private final Map<SlotAddress, ItemStack> preview = new HashMap<>();
    /**
     * Real menu contents captured right after clicks are forwarded. They serve as the base of
     * preview until updateCacheAfterTransfer re-snapshots the chest and clears them.
     */
    private final Map<SlotAddress, ItemStack> unconfirmedDisplay = new HashMap<>();
    /**
     * Set only while pump's loop runs, so a call that reaches pump again returns at once instead
     * of nesting.
     */
    private boolean pumping;
    private boolean consolidating;
    /**
     * While set, pump and the timeout handling in tick do nothing. dispatch clears it through
     * resumeQueueIfPaused once the real cursor is empty.
     */
    private boolean queuePaused;
    /**
     * Consecutive timed-out opens while work is queued. The fourth one (4 > MAX_OPEN_RETRIES)
     * pauses the queue.
     */
    private int openRetries;
    /**
     * Cooldown gate: advanceScan and pump do nothing while tick is below this value.
     */
    private int retryAfterTick;
    /**
     * Measured in calls to tick(), both for an open request and for the contents that follow it.
     */
    private static final int OPEN_TIMEOUT_TICKS = 120;
    private static final int RETRY_COOLDOWN_TICKS = 20;
    private static final int MAX_OPEN_RETRIES = 3;
    /**
     * Planned merge count and finished merges, used only for the status text while stacking.
     */
    private int consolidationTotal;
    private int consolidationCompleted;
    /**
     * Collects target addresses between the start and end phases of a QUICK_CRAFT drag, or is null
     * when no drag is in progress.
     */
    private DragBuilder dragBuilder;
    /**
     * Virtual cursor: a stack picked up in the terminal view only. Nothing reaches the server
     * until it is placed somewhere.
     */
    private Held held;
    private final List<Target> scanList = new ArrayList<>();
    /**
     * Containers whose fresh read differed from their cache during a scan, or whose slots failed a
     * consolidation check; cacheWarning reports the count.
     */
    private final Set<ChestKey> changed = new HashSet<>();
    /**
     * Containers whose cache is a placeholder rather than a real read. They never count as changed
     * and are left out of consolidation.
     */
    private final Set<ChestKey> provisionalEmpty = new HashSet<>();
    private TerminalScreen screen;
    /**
     * Container whose menu is open on the server; realIndex resolves chest addresses only against
     * it.
     */
    private Target active;
    /**
     * Container with an open request in flight and no menu yet. serverOpened moves it into active.
     */
    private Target opening;
    /**
     * True from serverOpened until the first contents packet for the open menu arrives.
     */
    private boolean awaitingContents;
    private boolean scanning;
    private boolean open;
    private int tick;
    /**
     * Tick after which the pending open or contents wait times out; each stage sets it to tick
     * plus OPEN_TIMEOUT_TICKS.
     */
    private int deadline;
    /**
     * Index of the next scanList entry to open. It advances when an open request is sent or when a
     * target is skipped.
     */
    private int scanAt;
    private int scanRead;
    private int scanSkipped;
    /**
     * Incremented on every change to what the terminal shows, so the screen can tell when to
     * redraw.
     */
    private int revision;

    private int scrollRow;

    /**
     * Player slot where stageCursor parked the real cursor before a chest switch, or -1.
     * performNext picks it back up once the new chest is open.
     */
    private int stagedInventorySlot = -1;
    /**
     * Server container id of the active menu; serverClosed ignores closes for any other id.
     */
    private int activeMenuId = -1;
    private String query = "";
    private String status = "Cache to read nearby storage";
    /**
     * Five blocks squared, measured from the player's eye to a block's center.
     */
    private static final int REACH_SQUARED = 25;

    /**
     * Requires a live player and level. discover runs before the cache is read, so only nearby
     * keys are loaded, and cached snapshots are stamped with tick 0. seedMissingSnapshots then
     * fills in only the containers that had no saved entry.
     */
    public TerminalSession(Minecraft mc) {
        this.mc = mc;
        this.storageTransport = new PacketStorageTransport(mc);
        this.model.open();
        this.open = true;
        this.persistence = TelveRix.cache(mc);
        discover();
        for (Target t : nearby.values()) {
            PersistentCache.Cached saved = persistence.get(t.key);
            if (saved != null) model.acceptSnapshot(t.key, convert(saved.stacks()), 0);
        }
        seedMissingSnapshots();
        model.resort();
        int cached = cachedNearbyCount();
        // Counts only nearby containers the cache reports as scanned, so placeholders do not
        // count; one gives "Cached 1 container".
        if (cached > 0) status = "Cached " + cached + (cached == 1 ? " container" : " containers");
        screen = new TerminalScreen(this, mc.player.getInventory());
    }

    public void show() {
        mc.gui.setScreen(screen);
    }

    /**
     * False once the session is closed, or as soon as the player or level disappears; tick closes
     * the session on false.
     */
    public boolean isOpen() {
        return open && mc.player != null && mc.level != null;
    }

    /**
     * True from sending an open request until that container's first contents arrive.
     */
    public boolean isWaitingForServer() {
        return opening != null || awaitingContents;
    }

    /**
     * True while a physical menu exchange for this session is pending or open.
     */
    public boolean suppressPhysicalScreenChange() {
        return open && (opening != null || active != null || awaitingContents);
    }

    /**
     * A virtual pickup takes precedence over the real carried stack, so the cursor shows what the
     * player picked up in the view.
     */
    public ItemStack cursorForDisplay() {
        if (held != null) return held.displayed.copy();
        return mc.player == null ? ItemStack.EMPTY : mc.player.containerMenu.getCarried().copy();
    }

    public boolean hasPendingGesture() {
        return held != null;
    }

    public Map<SlotAddress, ItemStack> preview() {
        return preview;
    }

    public SlotAddress pendingSource() {
        return held == null ? null : held.source();
    }

    /**
     * For a right-click pickup, displayed holds half rounded up and the rest stays at the source:
     * expected 13 shows 7 and returns a remainder of 6. A left-click pickup shows all of it, so
     * the remainder is empty.
     */
    public ItemStack pendingRemainder() {
        if (held == null) return ItemStack.EMPTY;
        int remaining = held.expected().getCount() - held.displayed().getCount();
        if (remaining <= 0) return ItemStack.EMPTY;
        ItemStack remainder = held.expected().copy();
        remainder.setCount(remaining);
        return remainder;
    }

    public TerminalScreen screen() {
        return screen;
    }

    public String status() {
        return status;
    }

    public int revision() {
        return revision;
    }

    public int changedCount() {
        return changed.size();
    }

    public String cacheWarning() {
        return changed.size() + " cached containers changed. Scan again.";
    }

    public int scrollRow() {
        return scrollRow;
    }

    public String query() {
        return query;
    }

    /**
     * Three fixed ARGB colors: one while scanning, one when any nearby container is cached, and
     * one when none is.
     */
    public int titleColor() {
        if (scanning) return 0xFFFFFF55;
        return cachedNearbyCount() > 0 ? 0xFF404040 : 0xFFFF5555;
    }

    /**
     * The long multiplication keeps count times width from overflowing, and the result is clamped
     * to width. Three of twelve targets done on a width of 100 gives 25 pixels.
     */
    public int scanProgressPixels(int width) {
        if (!scanning || scanList.isEmpty() || width <= 0) return 0;
        return (int) Math.min(width, (long) (scanRead + scanSkipped) * width / scanList.size());
    }

    private int cachedNearbyCount() {
        return persistence.scannedCount(nearby.keySet());
    }

    /**
     * The scroll row is pushed to the model first, so the returned slots start at the current row.
     */
    public List<TerminalModel.DisplaySlot<ItemStack>> visible(int columns, int rows) {
        model.scrollToRow(scrollRow);
        return model.visible(columns, rows);
    }

    /**
     * Total rows rounded up, minus the 6 visible rows. 100 matches in 12 columns make 9 rows, so
     * the maximum scroll row is 3.
     */
    public int maxScrollRow(int columns) {
        return Math.max(0, (model.filteredCount() + columns - 1) / columns - 6);
    }

    /**
     * Filtering changes the row count, so scrolling restarts at the top.
     */
    public void setQuery(String search) {
        query = search;
        model.search(search);
        scrollRow = 0;
        revision++;
    }

    public void scroll(int delta) {
        scrollTo(scrollRow + delta);
    }

    /**
     * Clamps against 12 columns whatever width the caller draws with.
     */
    public void scrollTo(int row) {
        scrollRow = Math.max(0, Math.min(maxScrollRow(12), row));
    }

    /**
     * Refused while any operation runs, because queued work and previews are built from cached
     * stacks. Only entries for nearby keys are removed from the cache.
     */
    public void clearCache() {
        if (scanning || consolidating || opening != null || awaitingContents || !clicks.isEmpty()
                || dragBuilder != null || held != null) {
            status = "Wait for current operation";
            return;
        }
        persistence.clear(nearby.keySet());
        persistence.save();
        model.clearCache();
        model.resort();
        unconfirmedDisplay.clear();
        preview.clear();
        changed.clear();
        provisionalEmpty.clear();
        revision++;
        scrollRow = 0;
        status = "Nearby cache cleared; Cache to read nearby storage";
    }

    /**
     * A singleplayer world is keyed by its normalized world folder path, a multiplayer world by
     * the server address, and anything else by "unknown-server". The dimension id is appended, so
     * equal coordinates in different worlds or dimensions get distinct keys. Requires mc.level.
     */
    public static String worldKey(Minecraft mc) {
        String host = mc.getSingleplayerServer() != null
                ? mc.getSingleplayerServer().getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize().toString()
                : mc.getCurrentServer() != null ? mc.getCurrentServer().ip : "unknown-server";
        return host + "/" + mc.level.dimension().identifier();
    }

    /**
     * Both halves of a double chest map to the position with the smaller BlockPos.asLong, so
     * clicking either half yields the same key.
     */
    public static ChestKey keyFor(Minecraft mc, BlockPos pos) {
        BlockState state = mc.level.getBlockState(pos);
        BlockPos canonical = pos;
        if (state.getBlock() instanceof ChestBlock && state.getValue(ChestBlock.TYPE) != ChestType.SINGLE) {
            BlockPos sibling = ChestBlock.getConnectedBlockPos(pos, state);
            if (sibling.asLong() < canonical.asLong()) canonical = sibling;
        }
        return new ChestKey(worldKey(mc), canonical.getX(), canonical.getY(), canonical.getZ());
    }

    public static Set<ChestKey> containerKeys(Minecraft mc, BlockPos pos) {
        return containerKeys(worldKey(mc), pos, mc.level.getBlockState(pos));
    }

    /**
     * Unlike keyFor, returns each half of a double chest under its own coordinates, so an
     * exclusion check sees both positions.
     */
    static Set<ChestKey> containerKeys(String world, BlockPos pos, BlockState state) {
        ChestKey key = new ChestKey(world, pos.getX(), pos.getY(), pos.getZ());
        if (state.getBlock() instanceof ChestBlock && state.getValue(ChestBlock.TYPE) != ChestType.SINGLE) {
            BlockPos sibling = ChestBlock.getConnectedBlockPos(pos, state);
            return Set.of(key, new ChestKey(world, sibling.getX(), sibling.getY(), sibling.getZ()));
        }
        return Set.of(key);
    }

    public static boolean isExcluded(Minecraft mc, BlockPos pos) {
        return TelveRix.cache(mc).isExcluded(containerKeys(mc, pos));
    }

    /**
     * These static hooks only forward to PacketStorageTransport's static methods, so they work
     * without an open session.
     */
    public static void recordInteraction() {
        PacketStorageTransport.recordInteraction();
    }

    public static void acknowledgeInteraction() {
        PacketStorageTransport.acknowledgeInteraction();
    }

    public static void resetServerTiming() {
        PacketStorageTransport.disconnected();
    }

    public static void serverTime(long gameTime) {
        PacketStorageTransport.serverTime(gameTime);
    }

    public static void serverTickRate(float rate) {
        PacketStorageTransport.serverTickRate(rate);
    }

    /**
     * ChestBlock covers its subclasses, such as the trapped chest; barrels and shulker boxes are
     * listed separately.
     */
    public static boolean isStorage(BlockState state) {
        return state.getBlock() instanceof ChestBlock || state.getBlock() instanceof BarrelBlock
                || state.getBlock() instanceof ShulkerBoxBlock;
    }

    /**
     * Barrels open a ChestMenu, so this check covers every block accepted by isStorage.
     */
    public static boolean isStorageMenu(AbstractContainerMenu menu) {
        return menu instanceof ChestMenu || menu instanceof ShulkerBoxMenu;
    }

    /**
     * Storage slots come before the player slots: a single chest menu has 63 slots and gives 27, a
     * double chest has 90 and gives 54. Any other menu gives 0.
     */
    public static int storageSlots(AbstractContainerMenu menu) {
        return isStorageMenu(menu) ? Math.max(0, menu.slots.size() - PLAYER_SLOTS) : 0;
    }

    /**
     * Walks the 11x11x11 cube around the player's block and skips positions in unloaded chunks (x
     * >> 4 and z >> 4 are chunk coordinates). It then keeps storage blocks whose center lies
     * within reach of the eye and that are not excluded.
     */
    private void discover() {
        nearby.clear();
        if (mc.level == null || mc.player == null) return;
        ClientLevel level = mc.level;
        BlockPos center = mc.player.blockPosition();
        for (BlockPos p : BlockPos.betweenClosed(center.offset(-5, -5, -5), center.offset(5, 5, 5))) {
            if (!level.getChunkSource().hasChunk(p.getX() >> 4, p.getZ() >> 4)) continue;
            double distance = mc.player.getEyePosition().distanceToSqr(Vec3.atCenterOf(p));
            if (distance <= REACH_SQUARED) {
                BlockState state = level.getBlockState(p);
                if (isStorage(state) && !persistence.isExcluded(containerKeys(mc, p))) {
                    ChestKey key = keyFor(mc, p);
                    // Both halves of a double chest arrive under one key, and the closer half
                    // wins, so Target.block is the nearer position.
                    nearby.merge(key, new Target(key, p.immutable(), distance),
                            (old, next) -> next.distanceSquared() < old.distanceSquared() ? next : old);
                }
            }
        }
    }

    /**
     * A saved entry whose checkedAt() is 0 is marked provisional. A container with no entry gets
     * an all-empty list of the expected size in both cache and model, and is marked provisional
     * too.
     */
    private void seedMissingSnapshots() {
        for (Target target : nearby.values()) {
            PersistentCache.Cached saved = persistence.get(target.key);
            if (saved != null) {
                if (saved.checkedAt() == 0L) provisionalEmpty.add(target.key);
                continue;
            }
            BlockState state = mc.level.getBlockState(target.block);
            int count = expectedStorageSlots(state);
            List<ItemStack> empty = new ArrayList<>(Collections.nCopies(count, ItemStack.EMPTY));
            persistence.putUnscanned(target.key, empty);
            provisionalEmpty.add(target.key);
            model.acceptSnapshot(target.key, convert(empty), tick);
            revision++;
        }
    }

    /**
     * A single chest holds 27 slots and either half of a double chest stands for the full 54;
     * barrels and shulker boxes give 27.
     */
    private static int expectedStorageSlots(BlockState state) {
        if (state.getBlock() instanceof ChestBlock) {
            return state.getValue(ChestBlock.TYPE)
                        == ChestType.SINGLE ? 27 : 54;
        }
        return 27;
    }

    /**
     * Needs a fully idle session with an empty real cursor. Slots from scanned nearby caches are
     * grouped by item and components through a linear search over representatives, and each group
     * index becomes its string id. The planner's moves are queued as Compact work and run through
     * pump, with no scan.
     */
    public void consolidateStacks() {
        if (!isOpen()) return;
        if (scanning || consolidating || opening != null || awaitingContents || active != null || !clicks.isEmpty()
                || held != null || dragBuilder != null || !mc.player.containerMenu.getCarried().isEmpty()) {
            status = "Finish current storage operation before stacking";
            return;
        }
        discover();
        List<StackConsolidator.Cell> cells = new ArrayList<>();
        List<ItemStack> representatives = new ArrayList<>();
        Map<SlotAddress.Chest, ItemStack> projected = new HashMap<>();
        for (Target target : nearby.values()) {
            PersistentCache.Cached cached = persistence.get(target.key);
            if (cached == null || provisionalEmpty.contains(target.key)) continue;
            for (int slot = 0; slot < cached.stacks().size(); slot++) {
                ItemStack stack = cached.stacks().get(slot);
                // Empty stacks, unstackable items and stacks above their maximum size are not
                // offered to the planner.
                if (stack.isEmpty() || stack.getMaxStackSize() <= 1
                        || stack.getCount() > stack.getMaxStackSize()) continue;
                int group = -1;
                for (int i = 0; i < representatives.size(); i++) {
                    if (ItemStack.isSameItemSameComponents(stack, representatives.get(i))) {
                        group = i;
                        break;
                    }
                }
                if (group < 0) {
                    group = representatives.size();
                    representatives.add(stack.copy());
                }
                SlotAddress.Chest address = new SlotAddress.Chest(target.key, slot);
                projected.put(address, stack.copy());
                cells.add(new StackConsolidator.Cell(target.key, slot, Integer.toString(group), stack.getCount(), stack.getMaxStackSize()));
            }
        }
        // The second argument is twice the cell count clamped to 1024..131072: 300 cells pass
        // 1024, 10,000 cells pass 20,000.
        List<StackConsolidator.Move> plan = StackConsolidator.plan(cells, Math.min(131072, Math.max(1024, cells.size() * 2)));
        if (plan.isEmpty()) {
            status = cells.isEmpty()
                    ? "No usable saved stacks nearby; use Cache to read unknown chests first"
                    : "Saved stacks are already consolidated (no chest scan needed)";
            return;
        }
        // Each move's before counts must equal the running projection, and then the move is
        // applied to it. A source of 10 moving 4 projects 6, so the next move from that slot must
        // expect 6.
        for (StackConsolidator.Move move : plan) {
            ItemStack source = projected.get(move.source());
            ItemStack destination = projected.get(move.destination());
            if (source == null || destination == null
                    || source.getCount() != move.sourceBefore() || destination.getCount() != move.destinationBefore()) {
                throw new IllegalStateException("Consolidation planner produced inconsistent counts");
            }
            // Compact copies the projected stacks as the exact contents the live slots must show
            // before it acts.
            clicks.addLast(new Compact(move, source, destination));
            ItemStack remainder = source.copy();
            remainder.shrink(move.amount());
            ItemStack filled = destination.copy();
            filled.grow(move.amount());
            projected.put(move.source(), remainder);
            projected.put(move.destination(), filled);
        }
        consolidationTotal = plan.size();
        consolidationCompleted = 0;
        consolidating = true;
        status = "Stacking " + plan.size() + " cached item merge(s); no cache scan";
        LOG.debug("Stack button: {} planned physical merges from {} cached storage cell(s); no scan",
                plan.size(), cells.size());
        pump();
    }

    /**
     * The checks only prepare the scan; tick calls advanceScan, which opens each target in turn.
     * Targets are sorted nearest first, retryAfterTick = tick lets the first step run on the next
     * tick, and an open chest is closed so the first target can be opened.
     */
    public void startScan() {
        if (!isOpen()) return;
        if (scanning || consolidating || opening != null || awaitingContents || !clicks.isEmpty()
                || dragBuilder != null || held != null) {
            status = "Wait for the current storage operation";
            LOG.debug("Cache rejected: scan={}, opening={}, waiting={}, clicks={}, held={}",
                    scanning, opening != null, awaitingContents, clicks.size(), held != null);
            return;
        }
        if (!mc.player.containerMenu.getCarried().isEmpty()) {
            status = "Put away the held item before caching";
            return;
        }
        discover();
        seedMissingSnapshots();
        model.resort();
        // Change flags from the previous scan are dropped; this scan sets its own.
        changed.clear();
        scanList.clear();
        scanList.addAll(nearby.values());
        scanList.sort(Comparator.comparingDouble(Target::distanceSquared));
        queuePaused = false;
        openRetries = 0;
        retryAfterTick = tick;
        scanning = true;
        scanAt = 0;
        scanRead = 0;
        scanSkipped = 0;
        scrollRow = 0;
        status = scanList.isEmpty() ? "No reachable storage within five blocks"
                : "Scanning " + scanList.size() + " nearby containers";
        LOG.debug("Cache clicked: {} nearby storage container(s), active menu {}, carried {}",
                scanList.size(), mc.player.containerMenu.containerId, mc.player.containerMenu.getCarried().getCount());
        if (scanList.isEmpty()) {
            scanning = false;
            return;
        }
        if (active != null) closePhysical();
    }

    /**
     * Closes the session once the game state is gone, then saves the cache every 200 ticks. A
     * timed-out open or contents wait is handled first; otherwise a scan step or a pump runs.
     */
    public void tick() {
        if (!isOpen()) {
            close();
            return;
        }
        tick++;
        if (tick % 200 == 0) persistence.save();
        // A paused queue never times out, so its state stays as it was left.
        if (!queuePaused && (opening != null || awaitingContents) && tick > deadline) {
            Target timedOut = opening != null ? opening : active;
            LOG.warn("Storage open/content timeout: opening={}, active={}, menu={}, scan={}/{}, pending={}, attempt={}",
                    opening == null ? "none" : opening.block,
                    active == null ? "none" : active.block,
                    mc.player.containerMenu.containerId,
                    scanAt, scanList.size(), clicks.size(), openRetries + 1);
            // closePhysical refuses while the real cursor holds items, so the queue pauses and the
            // items stay for the player to sort out.
            if (active != null && !mc.player.containerMenu.getCarried().isEmpty()) {
                queuePaused = true;
                status = "Queue paused: real cursor is occupied; check items before resuming";
                return;
            }
            if (active != null) closePhysical();
            opening = null;
            awaitingContents = false;
            // scanAt already moved past this target when its open was sent, so the scan counts it
            // as skipped and continues after the cooldown.
            if (scanning) {
                scanSkipped++;
                retryAfterTick = tick + RETRY_COOLDOWN_TICKS;
                status = "Container did not respond; continuing scan";
            } else if (consolidating) {
                // stagedCompactionWarning reads the queue head, so it must run before
                // clicks.clear().
                status = "Stacking stopped: storage timed out" + stagedCompactionWarning();
                consolidating = false;
                clicks.clear();
                refreshPreview();
                held = null;
                dragBuilder = null;
                stagedInventorySlot = -1;
                model.resort();
                persistence.save();
            } else if (clicks.isEmpty()) {
                openRetries = 0;
            } else {
                openRetries++;
                if (openRetries > MAX_OPEN_RETRIES) {
                    queuePaused = true;
                    status = "Queue paused: storage unavailable; " + clicks.size()
                            + " action(s) remain queued (no actions discarded)";
                    LOG.warn("Terminal queue paused with {} pending actions after {} unanswered opens at {}",
                            clicks.size(), openRetries, timedOut == null ? "unknown" : timedOut.block);
                    return;
                }
                retryAfterTick = tick + RETRY_COOLDOWN_TICKS;
                status = "Storage did not respond; retry " + openRetries + "/" + MAX_OPEN_RETRIES
                        + " (" + clicks.size() + " pending)";
                LOG.debug("Retrying pending terminal action after cooldown: chest={}, queue={}",
                        timedOut == null ? "unknown" : timedOut.block, clicks.size());
            }
            return;
        }
        if (scanning) {
            advanceScan();
            return;
        }
        pump();
        // Once the queue no longer needs the open chest and the real cursor is empty, the chest is
        // closed.
        if (active != null && opening == null && !awaitingContents && !nextWorkUsesActiveChest()
                && mc.player.containerMenu.getCarried().isEmpty()) closePhysical();
    }

    /**
     * Performs at most one scan step per call. It waits while an open or contents wait is pending
     * or during the cooldown, closes the previous container, and then opens the next target.
     */
    private void advanceScan() {
        if (!scanning || opening != null || awaitingContents || tick < retryAfterTick) return;
        if (active != null) {
            closePhysical();
            // closePhysical keeps active set while the real cursor holds items, so the scan waits.
            if (active != null) return;
        }
        if (scanAt < scanList.size()) {
            // The open waits for the transport to allow another request; the same target is tried
            // again next tick.
            if (!storageTransport.canRequestOpen()) return;
            Target target = scanList.get(scanAt);
            openPhysical(target);
            if (opening != null) {
                scanAt++;
                status = "Reading " + scanAt + "/" + scanList.size();
            } else {
                // A missing game mode or sneaking with items only defers the open;
                // the same container is retried instead of being skipped.
                if (mc.gameMode != null && (!mc.player.isSecondaryUseActive()
                        || mc.player.getMainHandItem().isEmpty() && mc.player.getOffhandItem().isEmpty())) {
                    // With a game mode present and no sneaking-with-items block, openPhysical
                    // failed because the target was unavailable, out of reach or rejected, so the
                    // target is skipped and status still holds the reason.
                    scanSkipped++;
                    scanAt++;
                    LOG.warn("Skipped storage {}: {}", target.block, status);
                }
            }
            return;
        }
        // All targets sent or skipped: the scan ends, the model is resorted and the cache is
        // saved.
        scanning = false;
        model.resort();
        revision++;
        status = "Read " + scanRead + "/" + scanList.size() + " nearby storage"
                + (scanSkipped == 0 ? "" : " (" + scanSkipped + " skipped)");
        LOG.debug("Cache complete: read={}, skipped={}, snapshots={}",
                scanRead, scanSkipped, model.chestCount());
        persistence.save();
    }

    /**
     * Does nothing while another open is pending or a menu is active. opening and deadline are set
     * before the packet is sent, so the timeout in tick also covers an unanswered request. A
     * failed send clears opening again, so nothing waits on it.
     */
    private void openPhysical(Target target) {
        if (!isOpen() || opening != null || awaitingContents || active != null
                || !storageTransport.canRequestOpen()) return;
        if (!targetAvailable(target)) {
            status = "Container unavailable";
            return;
        }
        if (mc.player.getEyePosition().distanceToSqr(Vec3.atCenterOf(target.block)) > REACH_SQUARED) {
            status = "Container out of reach";
            return;
        }
        if (mc.gameMode == null) {
            status = "The server interaction controller is unavailable";
            LOG.warn("Cannot open storage: gameMode is null");
            return;
        }

        InteractionHand hand = InteractionHand.MAIN_HAND;
        // Sneaking with an item in either hand makes a use action go to the item instead of the
        // block, so the open is postponed.
        if (mc.player.isSecondaryUseActive()
                && (!mc.player.getMainHandItem().isEmpty() || !mc.player.getOffhandItem().isEmpty())) {
            status = "Release Shift to open storage";
            LOG.debug("Storage open deferred while player is sneaking: {}", target.block);
            return;
        }

        opening = target;
        deadline = tick + OPEN_TIMEOUT_TICKS;
        Vec3 eye = mc.player.getEyePosition();
        Vec3 center = Vec3.atCenterOf(target.block);
        // Ray from the eye to the block center, stopping at block outlines and ignoring fluids.
        BlockHitResult ray = mc.level.clip(new ClipContext(
                eye, center, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, mc.player));

        BlockHitResult hit;
        if (ray.getType() == HitResult.Type.BLOCK && ray.getBlockPos().equals(target.block)) {
            hit = ray;
        } else {
            // The ray missed the target; aim at its horizontal face nearest the player.
            Vec3 delta = eye.subtract(center);
            // The face comes from the larger horizontal offset, and ties go to the z axis. An eye
            // offset of (3, 1, -1) from the center gives EAST.
            Direction face = Math.abs(delta.x) > Math.abs(delta.z)
                    ? delta.x > 0 ? Direction.EAST : Direction.WEST
                    : delta.z > 0 ? Direction.SOUTH : Direction.NORTH;
            // 0.499 places the hit point just inside the chosen face, so it stays within the
            // target block.
            Vec3 surface = center.add(face.getStepX() * 0.499, face.getStepY() * 0.499, face.getStepZ() * 0.499);
            hit = new BlockHitResult(surface, face, target.block, false);
            LOG.debug("Storage raycast did not hit {} directly (hit {}); trying near face {}",
                    target.block, ray.getBlockPos(), face);
        }
        LOG.debug("Opening storage {} via {} at {} / {} (distanceSq={}, activeMenu={})",
                target.block, hand, hit.getLocation(), hit.getDirection(),
                mc.player.getEyePosition().distanceToSqr(hit.getLocation()),
                mc.player.containerMenu.containerId);
        boolean sent = storageTransport.requestOpen(hit);
        LOG.debug("Storage packet sent={} for {}", sent, target.block);
        if (!sent) {
            status = "Storage interaction was rejected at " + target.block.toShortString();
            LOG.warn("Client interaction rejected storage {}", target.block);
            opening = null;
        }
    }

    /**
     * A storage menu that arrives with no request pending is closed, or the queue pauses if the
     * real cursor holds items. A requested open that yields any other menu is closed as
     * unsupported. Otherwise opening becomes active and the contents wait starts with a fresh
     * deadline.
     */
    public void serverOpened() {
        if (!isOpen()) return;
        if (opening == null) {
            if (isStorageMenu(mc.player.containerMenu)) {
                LOG.warn("Closing unexpected late storage menu {} ({} pending actions)",
                        mc.player.containerMenu.containerId, clicks.size());
                if (mc.player.containerMenu.getCarried().isEmpty()) mc.player.closeContainer();
                else queuePaused = true;
                restoreScreen();
            }
            return;
        }
        AbstractContainerMenu real = mc.player.containerMenu;
        if (!isStorageMenu(real)) {
            status = "Unsupported storage menu; skipped";
            opening = null;
            mc.player.closeContainer();
            restoreScreen();
            return;
        }
        active = opening;
        activeMenuId = real.containerId;
        storageTransport.opened(real);
        LOG.debug("Storage opened: block={}, menu={}, slots={}",
                active.block, real.containerId, storageSlots(real));
        opening = null;
        awaitingContents = true;
        deadline = tick + OPEN_TIMEOUT_TICKS;
        restoreScreen();
    }

    /**
     * Packets for another menu, or packets the transport does not accept, are ignored. Only the
     * first contents during a scan look for changes, and only then is scanRead counted. A scan
     * closes the container and moves to the next target at once; other work resumes through pump.
     */
    public void serverContents(ClientboundContainerSetContentPacket packet) {
        if (!isOpen() || active == null || !isStorageMenu(mc.player.containerMenu)) return;
        AbstractContainerMenu menu = mc.player.containerMenu;
        if (packet.containerId() != menu.containerId) return;
        if (!storageTransport.receiveContents(packet)) return;
        snapshot(menu, scanning && awaitingContents);
        LOG.debug("Storage contents received: block={}, menu={}, storageSlots={}",
                active.block, menu.containerId, storageSlots(menu));
        if (awaitingContents && scanning) scanRead++;
        awaitingContents = false;
        if (!scanning) openRetries = 0;
        if (scanning) status = "Cached " + scanRead + "/" + scanList.size();
        else status = "Ready: " + cachedNearbyCount() + " cached container(s)";
        if (scanning) {
            closePhysical();
            advanceScan();
        } else pump();
    }

    /**
     * Single-slot updates re-snapshot the open chest without looking for changes against the
     * cache.
     */
    public void serverSlot(ClientboundContainerSetSlotPacket packet) {
        if (!isOpen() || active == null || !isStorageMenu(mc.player.containerMenu)) return;
        AbstractContainerMenu menu = mc.player.containerMenu;
        if (packet.getContainerId() == menu.containerId && storageTransport.receiveSlot(packet)) {
            snapshot(menu, false);
        }
    }

    /**
     * Copies each stack and adds its hover name, its item's string form and its count; an empty
     * stack gets empty strings.
     */
    private static List<TerminalModel.Item<ItemStack>> convert(List<ItemStack> source) {
        ArrayList<TerminalModel.Item<ItemStack>> stacks = new ArrayList<>(source.size());
        for (ItemStack original : source) {
            ItemStack copy = original.copy();
            stacks.add(new TerminalModel.Item<>(
                    copy, copy.isEmpty() ? "" : copy.getHoverName().getString(),
                    copy.isEmpty() ? "" : String.valueOf(copy.getItem()),
                    copy.getCount()));
        }
        return stacks;
    }

    /**
     * Reads only the storage part of the menu. A change is flagged only when the cache held a real
     * earlier read, not a placeholder. The read then clears the placeholder mark and replaces the
     * model and cache entries, stamped with the current tick. Nothing is stored if the active
     * container no longer validates.
     */
    private void snapshot(AbstractContainerMenu menu, boolean warnChanges) {
        if (active == null || !targetAvailable(active)) return;
        int size = storageSlots(menu);
        ArrayList<ItemStack> physical = new ArrayList<>(size);
        for (int i = 0; i < size; i++) physical.add(menu.getSlot(i).getItem().copy());
        PersistentCache.Cached previous = persistence.get(active.key);
        if (warnChanges && previous != null && !provisionalEmpty.contains(active.key)
                && !equivalent(previous.stacks(), physical)) changed.add(active.key);
        provisionalEmpty.remove(active.key);
        model.acceptSnapshot(active.key, convert(physical), tick);
        persistence.put(active.key, physical);
        revision++;
    }

    /**
     * Compares slot by slot with ItemStack.matches, which checks item, components and count;
     * differing lengths count as changed.
     */
    private static boolean equivalent(List<ItemStack> old, List<ItemStack> latest) {
        if (old.size() != latest.size()) return false;
        for (int i = 0; i < old.size(); i++) if (!ItemStack.matches(old.get(i), latest.get(i))) return false;
        return true;
    }

    private void restoreScreen() {
        if (isOpen() && mc.gui.screen() != screen) {
            mc.gui.setScreen(screen);
        }
    }

    /**
     * Does nothing while the real cursor holds items, leaving active set, so callers check active
     * again afterwards. On success the transport state and the contents wait are also cleared.
     */
    private void closePhysical() {
        if (active == null || mc.player == null) return;
        if (!mc.player.containerMenu.getCarried().isEmpty()) return;
        mc.player.closeContainer();
        storageTransport.reset();
        active = null;
        activeMenuId = -1;
        awaitingContents = false;
        restoreScreen();
    }

    /**
     * Player slots read the live inventory and chest slots read the saved cache. An index past the
     * cached list, or any other address kind, gives EMPTY.
     */
    private ItemStack sourceStack(SlotAddress source) {
        if (source instanceof SlotAddress.Player p) return mc.player.getInventory().getItem(p.slot()).copy();
        if (source instanceof SlotAddress.Chest c) {
            PersistentCache.Cached cached = persistence.get(c.chest());
            if (cached != null && c.slot() < cached.stacks().size()) return cached.stacks().get(c.slot()).copy();
        }
        return ItemStack.EMPTY;
    }

    private boolean gestureCanStart() {
        return held == null && !scanning && mc.player.containerMenu.getCarried().isEmpty();
    }

    /**
     * Returns a copy whichever source it comes from, so callers may change the result.
     */
    private ItemStack displayStack(SlotAddress address) {
        ItemStack pending = preview.get(address);
        return pending != null ? pending.copy() : sourceStack(address);
    }

    /**
     * Rebuilds the prediction from the frozen real state, applying queued work in order so each
     * item sees the result of the earlier ones. A Transfer adds its amounts to the shown
     * destinations (20 shown plus 12 placed shows 32) and shrinks the source. Exchanges and hotbar
     * swaps are predicted too. During consolidation only the frozen base is shown.
     */
    private void refreshPreview() {
        preview.clear();
        preview.putAll(unconfirmedDisplay);
        if (consolidating) {
            revision++;
            return;
        }
        for (Work work : clicks) {
            if (work instanceof Transfer transfer) {
                ItemStack remaining = displayStack(transfer.source());
                for (Placement placement : transfer.placements()) {
                    ItemStack target = displayStack(placement.destination());
                    ItemStack filled = transfer.expected().copy();
                    filled.setCount(target.getCount() + placement.amount());
                    preview.put(placement.destination(), filled);
                    remaining.shrink(placement.amount());
                }
                preview.put(transfer.source(), remaining);
            } else if (work instanceof Exchange exchange) {
                predictExchange(exchange.source(), exchange.destination(),
                        exchange.pickupButton(), exchange.placementButton());
            } else if (work instanceof Click click && click.input() == ContainerInput.SWAP
                    && click.button() >= 0 && click.button() < 9) {
                SlotAddress.Player hotbar = new SlotAddress.Player(click.button());
                if (!click.address().equals(hotbar)) {
                    ItemStack clicked = displayStack(click.address());
                    ItemStack selected = displayStack(hotbar);
                    preview.put(click.address(), selected);
                    preview.put(hotbar, clicked);
                }
            }
        }
        revision++;
    }

    /**
     * Captures the active chest's slots and all 36 player slots from the live menu, keyed by
     * terminal address. Player slots the menu lacks are left out.
     */
    private void freezeUnconfirmedDisplay(AbstractContainerMenu real) {
        if (active == null || !isStorageMenu(real)) return;
        unconfirmedDisplay.clear();
        int count = storageSlots(real);
        for (int index = 0; index < count; index++) {
            unconfirmedDisplay.put(new SlotAddress.Chest(active.key, index),
                    real.getSlot(index).getItem().copy());
        }
        for (int index = 0; index < PLAYER_SLOTS; index++) {
            int physical = realIndex(real, new SlotAddress.Player(index));
            if (physical >= 0) {
                unconfirmedDisplay.put(new SlotAddress.Player(index),
                        real.getSlot(physical).getItem().copy());
            }
        }
    }

    /**
     * Mirrors a vanilla pickup and place. A right-click pickup takes half rounded up (7 gives 4),
     * and a right-click placement puts 1. Onto the same item, the move is capped by room: 10 onto
     * 60 of 64 moves 4 and leaves 6 at the source. Different items swap only with two left clicks.
     * false means no prediction was recorded.
     */
    private boolean predictExchange(SlotAddress source, SlotAddress destination,
                                    int pickup, int placement) {
        ItemStack original = displayStack(source);
        ItemStack target = displayStack(destination);
        if (original.isEmpty()) return false;
        int selected = pickup == 1 ? (original.getCount() + 1) / 2 : original.getCount();
        int moved;
        if (target.isEmpty()) {
            moved = placement == 1 ? 1 : selected;
            ItemStack placed = original.copy();
            placed.setCount(moved);
            preview.put(destination, placed);
        } else if (ItemStack.isSameItemSameComponents(original, target)) {
            moved = Math.min(placement == 1 ? 1 : selected,
                    target.getMaxStackSize() - target.getCount());
            if (moved <= 0) return false;
            ItemStack merged = target.copy();
            merged.grow(moved);
            preview.put(destination, merged);
        } else if (placement == 0 && pickup == 0) {
            preview.put(destination, original.copy());
            preview.put(source, target.copy());
            return true;
        } else {
            return false;
        }
        int remaining = original.getCount() - moved;
        ItemStack leftover = original.copy();
        leftover.setCount(remaining);
        preview.put(source, remaining == 0 ? ItemStack.EMPTY : leftover);
        return true;
    }

    /**
     * CollectPlayer needs the chest closed, and a paused queue needs nothing, so both give false.
     * Work tied to no chest counts as using whatever is open, so the chest stays open for it.
     */
    private boolean nextWorkUsesActiveChest() {
        if (active == null || clicks.isEmpty() || queuePaused) return false;
        if (clicks.peekFirst() instanceof CollectPlayer) return false;
        ChestKey key = workChest(clicks.peekFirst());
        return key == null || active.key.equals(key);
    }

    /**
     * Gives the chest that must be open before the work starts. A Transfer from the player uses
     * the chest of its first placement; queueTransfer plans each Transfer within a single target's
     * slots. A Compact needs its destination in phase 1 and its source otherwise.
     */
    private ChestKey workChest(Work work) {
        if (work instanceof Transfer transfer) {
            if (transfer.source() instanceof SlotAddress.Chest chest) return chest.chest();
            return ((SlotAddress.Chest) transfer.placements().getFirst().destination()).chest();
        }
        if (work instanceof Exchange exchange) {
            if (exchange.source() instanceof SlotAddress.Chest chest) return chest.chest();
            if (exchange.destination() instanceof SlotAddress.Chest chest) return chest.chest();
        }
        if (work instanceof Click click && click.address() instanceof SlotAddress.Chest chest) {
            return chest.chest();
        }
        if (work instanceof Drag drag) {
            if (drag.source() instanceof SlotAddress.Chest chest) return chest.chest();
            for (SlotAddress address : drag.addresses()) {
                if (address instanceof SlotAddress.Chest chest) return chest.chest();
            }
        }
        if (work instanceof Compact compact) {
            return compact.phase == 1 ? compact.move.destination().chest() : compact.move.source().chest();
        }
        return null;
    }

    /**
     * null marks work that enqueue must not move past. That covers cross-chest exchanges, drags,
     * CollectPlayer, Compact, and every click except THROW and SWAP on the hotbar.
     */
    private Set<SlotAddress> touchedSlots(Work work) {
        Set<SlotAddress> slots = new HashSet<>();
        if (work instanceof Transfer transfer) {
            slots.add(transfer.source());
            for (Placement placement : transfer.placements()) slots.add(placement.destination());
        } else if (work instanceof Exchange exchange) {
            if (exchange.source() instanceof SlotAddress.Chest from
                    && exchange.destination() instanceof SlotAddress.Chest to
                    && !from.chest().equals(to.chest())) return null;
            slots.add(exchange.source());
            slots.add(exchange.destination());
        } else if (work instanceof Click click && click.input() == ContainerInput.THROW) {
            slots.add(click.address());
        } else if (work instanceof Click click && click.input() == ContainerInput.SWAP
                && click.button() >= 0 && click.button() < 9) {
            slots.add(click.address());
            slots.add(new SlotAddress.Player(click.button()));
        } else {
            return null;
        }
        return slots;
    }

    /**
     * Reserves display cells first. The new work then moves back to just after the latest queued
     * work for the same chest, so one open serves both. It may only pass work whose slots are
     * disjoint from its own, or same-item transfers that reorderTransfers can rewrite. Queue [A on
     * chest 1, B on chest 2] plus a disjoint C on chest 1 becomes [A, C, B]. If no such work
     * exists but that chest is already active, the work goes to the front.
     */
    private void enqueue(Work work) {
        reserveDisplaySlots(work);
        ChestKey key = workChest(work);
        Set<SlotAddress> touched = touchedSlots(work);
        // Grouping only happens with an empty real cursor.
        if (key != null && touched != null && mc.player.containerMenu.getCarried().isEmpty()) {
            List<Work> pending = new ArrayList<>(clicks);
            Work grouped = work;
            for (int i = pending.size() - 1; i >= 0; i--) {
                Work previous = pending.get(i);
                if (key.equals(workChest(previous))) {
                    pending.add(i + 1, grouped);
                    clicks.clear();
                    clicks.addAll(pending);
                    return;
                }
                Set<SlotAddress> earlier = touchedSlots(previous);
                if (earlier == null) {
                    clicks.addLast(work);
                    return;
                }
                if (Collections.disjoint(touched, earlier)) continue;
                List<Transfer> reordered = previous instanceof Transfer before && grouped instanceof Transfer after
                        ? reorderTransfers(before, after) : List.of();
                if (reordered.isEmpty()) {
                    clicks.addLast(work);
                    return;
                }
                // The earlier transfer keeps its slot with rewritten counts, and the rewritten new
                // transfer keeps moving forward.
                pending.set(i, reordered.getFirst());
                grouped = reordered.getLast();
            }
            if (active != null && key.equals(active.key)) {
                pending.addFirst(grouped);
                clicks.clear();
                clicks.addAll(pending);
                return;
            }
        }
        clicks.addLast(work);
    }

    /**
     * Addresses that will receive items, used to reserve empty display cells.
     */
    private List<SlotAddress> depositDestinations(Work work) {
        if (work instanceof Transfer transfer) {
            return transfer.placements().stream().map(Placement::destination).toList();
        }
        if (work instanceof Exchange exchange) return List.of(exchange.destination());
        if (work instanceof Drag drag) return drag.addresses();
        if (work instanceof Click click && click.input() == ContainerInput.SWAP) {
            return List.of(click.address());
        }
        return List.of();
    }

    /**
     * A chest destination that is shown empty and not already targeted by queued work is handed to
     * model.placeInFirstEmptySlot. The predicate passed marks reserved or nonempty cells as taken,
     * so two queued deposits never claim the same cell.
     */
    private void reserveDisplaySlots(Work work) {
        Set<SlotAddress.Chest> reserved = new HashSet<>();
        for (Work pending : clicks) {
            for (SlotAddress destination : depositDestinations(pending)) {
                if (destination instanceof SlotAddress.Chest chest) reserved.add(chest);
            }
        }
        for (SlotAddress destination : depositDestinations(work)) {
            if (destination instanceof SlotAddress.Chest chest
                    && !reserved.contains(chest) && displayStack(chest).isEmpty()) {
                model.placeInFirstEmptySlot(chest, address ->
                        reserved.contains(address) || !displayStack(address).isEmpty());
                reserved.add(chest);
            }
        }
    }

    /**
     * Rewrites two transfers so that after can run before before. It refuses when they share a
     * source, when either deposits into the other's source, or when their items differ. For a
     * shared destination holding 10, where before adds 5 (expecting 10) and after adds 3
     * (expecting 15), after now expects 10 and before expects 13. An expected count below zero
     * refuses.
     */
    private List<Transfer> reorderTransfers(Transfer before, Transfer after) {
        if (before.source().equals(after.source())) return List.of();
        for (Placement placement : before.placements()) {
            if (placement.destination().equals(after.source())) return List.of();
        }
        for (Placement placement : after.placements()) {
            if (placement.destination().equals(before.source())) return List.of();
        }
        if (!ItemStack.isSameItemSameComponents(before.expected(), after.expected())) return List.of();

        List<Placement> earlier = new ArrayList<>(before.placements());
        List<Placement> later = new ArrayList<>(after.placements());
        for (int i = 0; i < earlier.size(); i++) {
            Placement first = earlier.get(i);
            for (int j = 0; j < later.size(); j++) {
                Placement second = later.get(j);
                if (!first.destination().equals(second.destination())) continue;
                int count = second.expected().getCount() - first.amount();
                if (count < 0) return List.of();
                ItemStack earlyExpected = before.expected().copy();
                earlyExpected.setCount(first.expected().getCount() + second.amount());
                ItemStack lateExpected = after.expected().copy();
                lateExpected.setCount(count);
                earlier.set(i, new Placement(first.destination(), first.amount(), earlyExpected));
                later.set(j, new Placement(second.destination(), second.amount(), lateExpected));
            }
        }
        return List.of(
                new Transfer(before.source(), List.copyOf(earlier), before.expected()),
                new Transfer(after.source(), List.copyOf(later), after.expected()));
    }

    /**
     * Runs up to 128 steps until the queue empties or an open or contents wait begins. It stops
     * early when a step changed neither the queue head nor the active chest, which means it is
     * waiting. A failed interaction pauses the queue.
     */
    private void pump() {
        if (pumping || !isOpen() || scanning || queuePaused || tick < retryAfterTick) return;
        pumping = true;
        try {
            for (int attempts = 0; attempts < 128 && !clicks.isEmpty() && opening == null
                    && !awaitingContents; attempts++) {
                Work before = clicks.peekFirst();
                Target current = active;
                performNext();
                if (before == clicks.peekFirst() && current == active) return;
            }
        } catch (StorageInteractionException error) {
            pauseQueue("Transfer paused. Close the terminal and check your inventory.");
            LOG.warn("Storage interaction failed", error);
        } finally {
            pumping = false;
            // Close the chest once the next queued work no longer needs it and the cursor is empty.
            if (active != null && opening == null && !awaitingContents && !nextWorkUsesActiveChest()
                    && mc.player.containerMenu.getCarried().isEmpty()) closePhysical();
        }
    }

    /**
     * Handles a second left click on the player slot that holds a virtual left-click pickup. The
     * click is queued as CollectPlayer, and true means the input was consumed.
     */
    public boolean collectInventoryOnly(SlotAddress clicked) {
        if (!(clicked instanceof SlotAddress.Player player) || held == null
                || !(held.source() instanceof SlotAddress.Player source)
                || !source.equals(player) || held.button() != 0) return false;
        if (scanning || consolidating || queuePaused || clicks.size() >= 1024) {
            status = "Inventory queue unavailable; finish or resync the current operation";
            return true;
        }
        // An empty expected stack has nothing to gather, so the virtual pickup is simply dropped.
        if (held.expected().isEmpty()) {
            held = null;
            return true;
        }
        clicks.addLast(new CollectPlayer(source, held.expected().copy()));
        held = null;
        revision++;
        status = "Collecting matching items from player inventory";
        pump();
        return true;
    }

    /**
     * Main input entry, handled in order: gating and auto-resume, ignored inputs, placing a
     * virtual pickup, quick-craft drags, clicks outside the window, starting a virtual pickup, and
     * finally real clicks queued against the shown stack.
     */
    public void dispatch(SlotAddress address, int rawSlot, int button, ContainerInput input) {
        if (!isOpen() || scanning || consolidating) return;
        // A paused queue resumes on the next input only when the real cursor is empty.
        if (queuePaused && mc.player.containerMenu.getCarried().isEmpty()) resumeQueueIfPaused();
        if (queuePaused) {
            status = "Storage queue paused; clear the cursor or resync before adding transfers";
            return;
        }
        if (input != ContainerInput.QUICK_CRAFT) {
            LOG.debug("Terminal input: {}, button={}, mode={}, physicalMenu={}, virtualCursor={}",
                    address, button, input, mc.player.containerMenu.containerId, held != null);
        }
        // Double-click collection and clone on chest cells are not forwarded to the server.
        if (address instanceof SlotAddress.Chest && (input == ContainerInput.PICKUP_ALL
                || input == ContainerInput.CLONE)) return;
        // SlotAddress.View cells hold no real item and only matter as the target of a virtual
        // pickup.
        if (address instanceof SlotAddress.View && held == null) return;
        if (held != null && input != ContainerInput.QUICK_CRAFT) {
            if (input == ContainerInput.PICKUP) {
                Held take = held;
                // Clicking the source again, or outside any slot, cancels the virtual pickup
                // without sending anything.
                if (address == null || address.equals(take.source())) {
                    held = null;
                    revision++;
                    return;
                }
                if (take.source() instanceof SlotAddress.Chest from
                        && address instanceof SlotAddress.View blank) {
                    if (take.button() == 0 && button == 0
                            && model.moveIntoUnbackedCell(from, blank.presentationIndex())) {
                        held = null;
                        revision++;
                        status = "Rearranged terminal view (not saved to storage)";
                    } else status = "Choose an empty cell without an active search";
                    return;
                }
                if (address instanceof SlotAddress.View) {
                    return;
                }
                // Moves between cells of one chest only rearrange the view. Nothing is sent and
                // storage is unchanged; a cell of another chest is a real exchange.
                if (take.source() instanceof SlotAddress.Chest from
                        && address instanceof SlotAddress.Chest to && from.chest().equals(to.chest())) {
                    if (take.button() == 0 && button == 0) {
                        if (model.swapVisual(from, to)) {
                            held = null;
                            status = "Rearranged terminal view (not saved to storage)";
                            revision++;
                        } else status = "That terminal cell is outside the cached view";
                    } else status = "Visual terminal rearrangement uses left-click";
                    return;
                }
                // A withdrawal to the player is checked against the predicted inventory, so queued
                // deposits also count as used space.
                if (take.source() instanceof SlotAddress.Chest
                        && address instanceof SlotAddress.Player
                        && !playerInventoryHasRoomFor(take.displayed(), true)) {
                    status = "Inventory full: free a slot before withdrawing items";
                    revision++;
                    return;
                }
                // canPlaceVirtually rejects a full matching destination and a mismatched item
                // unless both clicks are left clicks.
                if (take.expected().isEmpty() || !canPlaceVirtually(take, address, button)) {
                    status = "No item change; select another destination";
                    return;
                }
                if (clicks.size() >= 1024) {
                    status = "Terminal queue full; wait for transfers";
                    return;
                }
                held = null;
                enqueue(new Exchange(take.source(), address, take.button(), button, take.expected()));
                refreshPreview();
                status = "Queued stack exchange (" + clicks.size() + " pending)";
                pump();
            } else status = "Place or cancel the held stack first";
            return;
        }
        // The QUICK_CRAFT header phase decides the step: 0 starts a drag of the given type, 1 adds
        // a slot, and 2 ends the drag. The LinkedHashSet keeps slot order and ignores repeated
        // slots.
        if (input == ContainerInput.QUICK_CRAFT) {
            int phase = AbstractContainerMenu.getQuickcraftHeader(button);
            if (phase == 0) dragBuilder = new DragBuilder(AbstractContainerMenu.getQuickcraftType(button));
            else if (phase == 1) {
                if (dragBuilder != null && address != null) dragBuilder.addresses.add(address);
            } else if (phase == 2) {
                if (dragBuilder != null && !dragBuilder.addresses.isEmpty()) {
                    Held dragSource = held;
                    boolean allLocal = dragBuilder.addresses.stream()
                            .allMatch(a -> a instanceof SlotAddress.Chest
                                    || a instanceof SlotAddress.View);
                    boolean hasUnbacked = dragBuilder.addresses.stream()
                            .anyMatch(a -> a instanceof SlotAddress.View);
                    // A left-click virtual pickup dragged over chest or View cells only moves the
                    // view, using the last cell touched. The pickup ends either way.
                    if (allLocal && dragSource != null
                            && dragSource.source() instanceof SlotAddress.Chest from) {
                        if (dragSource.button() == 0 && dragBuilder.type == 0) {
                            SlotAddress last = null;
                            for (SlotAddress cell : dragBuilder.addresses) last = cell;
                            if (last instanceof SlotAddress.Chest to && model.swapVisual(from, to)) {
                                revision++;
                            } else if (last instanceof SlotAddress.View blank
                                    && model.moveIntoUnbackedCell(from, blank.presentationIndex())) {
                                revision++;
                            }
                        }
                        held = null;
                    } else if (allLocal && dragSource == null
                            && mc.player.containerMenu.getCarried().isEmpty()) {
                        // Nothing is held, so there is nothing to deposit.
                    } else if (hasUnbacked) {
                        status = "Choose a cached chest cell for inventory deposits";
                    } else {
                        // Any other drag becomes real work that picks up from the virtual source,
                        // if there is one, and spreads the stack over the cells.
                        held = null;
                        enqueue(new Drag(List.copyOf(dragBuilder.addresses), dragBuilder.type,
                                dragSource == null ? null : dragSource.source(),
                                dragSource == null ? 0 : dragSource.button(),
                                dragSource == null ? ItemStack.EMPTY : dragSource.expected()));
                        refreshPreview();
                        pump();
                    }
                }
                dragBuilder = null;
            }
            return;
        }
        dragBuilder = null;
        // With no address, only a real outside click (raw slot -999) carrying a real stack is
        // forwarded, and only when no open or contents wait is pending.
        if (address == null) {
            if (rawSlot == -999 && opening == null && !awaitingContents && !mc.player.containerMenu.getCarried().isEmpty()) {
                try {
                    forward(mc.player.containerMenu, -999, button, input);
                } catch (StorageInteractionException error) {
                    pauseQueue("Transfer paused. Close the terminal and check your inventory.");
                    LOG.warn("Storage interaction failed", error);
                }
            }
            return;
        }
        // A click on a nonempty shown stack starts a virtual pickup. A right click shows half
        // rounded up (5 shows 3) and keeps the full 5 as expected.
        if (input == ContainerInput.PICKUP && gestureCanStart()) {
            ItemStack stack = displayStack(address);
            if (!stack.isEmpty()) {
                ItemStack shown = stack.copy();
                if (button == 1) shown.setCount((shown.getCount() + 1) / 2);
                held = new Held(address, button, shown, stack);
                revision++;
                return;
            }
        }
        ItemStack current = displayStack(address);
        // A swap with a different, nonempty hotbar slot still moves items even if the clicked slot
        // is empty.
        boolean nonemptyHotbarSwap = input == ContainerInput.SWAP && button >= 0 && button < 9
                && !address.equals(new SlotAddress.Player(button))
                && !displayStack(new SlotAddress.Player(button)).isEmpty();
        if (current.isEmpty() && mc.player.containerMenu.getCarried().isEmpty() && !nonemptyHotbarSwap) return;
        if (address instanceof SlotAddress.Chest && input == ContainerInput.QUICK_MOVE) {
            if (!playerInventoryHasRoomFor(current, true)) {
                status = "Inventory full: free a slot before withdrawing items";
                revision++;
                return;
            }
        }
        if (address instanceof SlotAddress.Chest && input == ContainerInput.PICKUP
                && mc.player.containerMenu.getCarried().isEmpty()) return;
        // Shift-clicks are planned into Transfers. PICKUP, SWAP and THROW are queued as raw Clicks
        // that must still find the shown stack when they run.
        if (input == ContainerInput.QUICK_MOVE) queueTransfer(address, current);
        else if (input == ContainerInput.PICKUP || input == ContainerInput.SWAP || input == ContainerInput.THROW) {
            if (clicks.size() >= 1024) {
                status = "Terminal queue full; wait for transfers";
                return;
            }
            enqueue(new Click(address, button, input, current.copy()));
            refreshPreview();
            pump();
        }
    }

    /**
     * Scans all 36 slots for an empty slot or a matching stack below the smaller of the two stack
     * limits. includePreview judges by predicted stacks instead of the live inventory, and an
     * empty incoming stack gives false.
     */
    private boolean playerInventoryHasRoomFor(ItemStack incoming, boolean includePreview) {
        if (incoming.isEmpty()) return false;
        for (int index = 0; index < PLAYER_SLOTS; index++) {
            ItemStack existing = includePreview
                    ? displayStack(new SlotAddress.Player(index))
                    : mc.player.getInventory().getItem(index);
            if (existing.isEmpty()) return true;
            if (ItemStack.isSameItemSameComponents(incoming, existing)
                    && existing.getCount() < Math.min(existing.getMaxStackSize(),
                    incoming.getMaxStackSize())) return true;
        }
        return false;
    }

    /**
     * An empty destination always accepts and a matching one needs room. Different items are
     * allowed only when both clicks are left clicks, which makes a swap.
     */
    private boolean canPlaceVirtually(Held take, SlotAddress destination, int button) {
        ItemStack target = displayStack(destination);
        if (target.isEmpty()) return true;
        if (ItemStack.isSameItemSameComponents(take.displayed(), target)) {
            return target.getCount() < target.getMaxStackSize();
        }
        return take.button() == 0 && button == 0;
    }

    /**
     * Drops the queue head with a reason and closes the chest when the next work does not need it.
     */
    private void discardFirst(String message) {
        status = message;
        clicks.removeFirst();
        refreshPreview();
        if (active != null && !awaitingContents && !nextWorkUsesActiveChest()
                && mc.player.containerMenu.getCarried().isEmpty()) closePhysical();
    }

    /**
     * Performs one step on the queue head. The step either discards invalid work, opens the chest
     * the work needs and returns, or forwards real clicks and pops the head. Every click path
     * checks the live slots against the expected stacks first.
     */
    private void performNext() {
        if (!isOpen() || scanning || opening != null || awaitingContents || clicks.isEmpty()) return;
        Work work = clicks.peekFirst();
        // A cross-chest merge must park its items in an empty player slot, so it cannot start
        // without one.
        if (work instanceof Compact compact && compact.phase == 0 && compact.crossChest()
                && freeInventorySlot() < 0) {
            abortConsolidation("one empty player slot is required for cross-chest merges", compact);
            return;
        }
        // At run time, withdrawals are checked against the live inventory rather than the
        // prediction.
        if (work instanceof Exchange exchange && exchange.source() instanceof SlotAddress.Chest
                && exchange.destination() instanceof SlotAddress.Player
                && !playerInventoryHasRoomFor(exchange.expected(), false)) {
            discardFirst("Inventory full: chest withdrawal cancelled");
            return;
        }
        // CollectPlayer runs in the player's own menu, so an open chest is closed first and the
        // work waits for the next step.
        if (work instanceof CollectPlayer && active != null) {
            if (!mc.player.containerMenu.getCarried().isEmpty()) {
                status = "Put away the real cursor item before collecting";
                discardFirst(status);
            } else closePhysical();
            return;
        }
        Target goal = null;
        if (work instanceof Transfer) {
            goal = nearby.get(workChest(work));
            if (goal == null) {
                discardFirst("Container no longer nearby; refresh cache");
                return;
            }
        }
        if (work instanceof Compact compact) {
            ChestKey key = compact.phase == 1 ? compact.move.destination().chest() : compact.move.source().chest();
            goal = nearby.get(key);
            if (goal == null) {
                abortConsolidation("Container moved out of range", compact);
                return;
            }
        }
        if (work instanceof Exchange exchange) {
            ChestKey origin = exchange.source() instanceof SlotAddress.Chest c ? c.chest() : null;
            ChestKey destination = exchange.destination() instanceof SlotAddress.Chest c ? c.chest() : null;
            ChestKey first = origin != null ? origin : destination;
            if (first != null) {
                goal = nearby.get(first);
                if (goal == null) {
                    status = "Container no longer nearby; refresh cache";
                    discardFirst(status);
                    return;
                }
            }
        } else if (work instanceof Click click) {
            if ((click.input() == ContainerInput.PICKUP || click.input() == ContainerInput.THROW
                    || click.input() == ContainerInput.PICKUP_ALL)
                    && sourceStack(click.address()).isEmpty() && mc.player.containerMenu.getCarried().isEmpty()) {
                discardFirst("Empty slot: no storage operation");
                return;
            }
            if (click.address instanceof SlotAddress.Chest chest) {
                goal = nearby.get(chest.chest());
                if (goal == null) {
                    status = "Container no longer nearby; refresh cache";
                    discardFirst(status);
                    return;
                }
            }
        } else if (work instanceof Drag drag) {
            ChestKey firstChest = drag.source() instanceof SlotAddress.Chest chest ? chest.chest() : null;
            for (SlotAddress address : drag.addresses) {
                if (!(address instanceof SlotAddress.Chest chest)) continue;
                if (firstChest == null) firstChest = chest.chest();
                else if (!firstChest.equals(chest.chest())) {
                    status = "Drag across different chests is not supported";
                    discardFirst(status);
                    return;
                }
            }
            if (firstChest != null) {
                goal = nearby.get(firstChest);
                if (goal == null) {
                    status = "Container no longer nearby; refresh cache";
                    discardFirst(status);
                    return;
                }
            }
        }
        if (goal != null && !targetAvailable(goal)) {
            status = "Container unavailable";
            if (work instanceof Compact compact) abortConsolidation(status, compact);
            else discardFirst(status);
            return;
        }
        if (goal != null && mc.player.getEyePosition().distanceToSqr(Vec3.atCenterOf(goal.block)) > REACH_SQUARED) {
            status = "Storage is out of reach";
            if (work instanceof Compact compact) abortConsolidation(status, compact);
            else discardFirst(status);
            return;
        }
        // Switching chests with items on the real cursor parks them in an empty player slot first,
        // and the open then starts on a later step.
        if (goal != null && (active == null || !active.key.equals(goal.key))) {
            if (!mc.player.containerMenu.getCarried().isEmpty() && !stageCursor()) {
                status = "Free an inventory slot before switching chests";
                discardFirst(status);
                return;
            }
            if (active != null) closePhysical();
            // closePhysical may leave active set, in which case the open waits.
            if (active == null) openPhysical(goal);
            return;
        }
        AbstractContainerMenu real = mc.player.containerMenu;
        if (work instanceof Compact compact) {
            performCompaction(compact, real);
            return;
        }
        // Puts the parked stack back on the cursor in the newly opened menu before the work runs.
        if (stagedInventorySlot >= 0) {
            int staging = realIndex(real, new SlotAddress.Player(stagedInventorySlot));
            if (staging < 0 || real.getSlot(staging).getItem().isEmpty()) {
                status = "Item staging failed; check player inventory";
                discardFirst(status);
                stagedInventorySlot = -1;
                return;
            }
            forward(real, staging, 0, ContainerInput.PICKUP);
            stagedInventorySlot = -1;
        }
        if (work instanceof Transfer transfer) {
            if (!performTransfer(transfer, real)) return;
        } else if (work instanceof CollectPlayer collect) {
            int from = realIndex(real, collect.source());
            if (from < 0 || !real.getCarried().isEmpty()
                    || !ItemStack.matches(real.getSlot(from).getItem(), collect.expected())) {
                discardFirst("Inventory stack changed before double-click collection");
                return;
            }
            // Picking up the stack and then sending PICKUP_ALL on the same slot gathers matching
            // items onto the cursor, as a vanilla double click does.
            forward(real, from, 0, ContainerInput.PICKUP);
            if (!real.getCarried().isEmpty()) forward(real, from, 0, ContainerInput.PICKUP_ALL);
            status = "Collected matching items from player inventory";
        } else if (work instanceof Exchange exchange) {
            int from = realIndex(real, exchange.source());
            int to = realIndex(real, exchange.destination());
            if (from < 0) {
                status = "Source slot unavailable in physical container";
                discardFirst(status);
                return;
            }
            ItemStack actual = real.getSlot(from).getItem();
            if (actual.isEmpty() || !ItemStack.matches(actual, exchange.expected())) {
                status = "Source changed since pickup; refresh storage";
                discardFirst(status);
                return;
            }
            if (!real.getCarried().isEmpty()) {
                status = "Complete the previous cursor operation first";
                discardFirst(status);
                return;
            }
            // A destination outside the open menu, with both ends in chests, means a cross-chest
            // exchange. It moves in two steps through an empty player slot.
            if (to < 0) {
                if (exchange.destination() instanceof SlotAddress.Chest
                        && exchange.source() instanceof SlotAddress.Chest) {
                    int free = freeInventorySlot();
                    if (free < 0) {
                        status = "Cross-chest transfers need one empty inventory slot";
                        discardFirst(status);
                        return;
                    }
                    int physicalFree = realIndex(real, new SlotAddress.Player(free));
                    if (physicalFree < 0) {
                        status = "Cannot stage cross-chest exchange";
                        discardFirst(status);
                        return;
                    }
                    // The items are staged into the player slot, and the head is replaced by an
                    // Exchange from that slot to the real destination, which then needs the
                    // destination chest open.
                    forward(real, from, exchange.pickupButton(), ContainerInput.PICKUP);
                    ItemStack taken = real.getCarried().copy();
                    forward(real, physicalFree, 0, ContainerInput.PICKUP);
                    if (!real.getCarried().isEmpty() || taken.isEmpty()) {
                        status = "Unable to stage exchange; check inventory";
                        discardFirst(status);
                        return;
                    }
                    freezeUnconfirmedDisplay(real);
                    clicks.removeFirst();
                    clicks.addFirst(new Exchange(new SlotAddress.Player(free), exchange.destination(),
                            0, exchange.placementButton(), taken));
                    updateCacheAfterTransfer(real);
                    refreshPreview();
                    return;
                }
                status = "Destination slot unavailable";
                discardFirst(status);
                return;
            }
            // After placing, a swap leaves the destination's old stack on the cursor and a partial
            // fit leaves the rest. Clicking the source puts either one back.
            forward(real, from, exchange.pickupButton(), ContainerInput.PICKUP);
            forward(real, to, exchange.placementButton(), ContainerInput.PICKUP);
            if (!real.getCarried().isEmpty()) {
                forward(real, from, 0, ContainerInput.PICKUP);
                if (!real.getCarried().isEmpty()) {
                    status = "Destination is full; finish held stack before continuing";
                    discardFirst(status);
                    return;
                }
            }
            LOG.debug("Completed one exchange: {} -> {}, menu {}",
                    exchange.source(), exchange.destination(), real.containerId);
        } else if (work instanceof Drag drag) {
            // Rebuilds a vanilla drag: an optional pickup from the source, QUICK_CRAFT start, one
            // add per resolved slot, then end. Anything still carried returns to the source.
            if (drag.source != null) {
                int from = realIndex(real, drag.source);
                if (from < 0 || real.getSlot(from).getItem().isEmpty()
                        || !ItemStack.matches(real.getSlot(from).getItem(), drag.expected)) {
                    status = "Drag source changed; refresh storage";
                    discardFirst(status);
                    return;
                }
                if (!real.getCarried().isEmpty()) {
                    status = "Complete the previous cursor operation first";
                    discardFirst(status);
                    return;
                }
                forward(real, from, drag.pickupButton, ContainerInput.PICKUP);
            }
            if (real.getCarried().isEmpty()) {
                status = "The server has no held item for drag splitting";
                discardFirst(status);
                return;
            }
            forward(real, -999, AbstractContainerMenu.getQuickcraftMask(0, drag.quickCraftType),
                    ContainerInput.QUICK_CRAFT);
            for (SlotAddress address : drag.addresses) {
                int realSlot = realIndex(real, address);
                if (realSlot >= 0) {
                    forward(real, realSlot, AbstractContainerMenu.getQuickcraftMask(1, drag.quickCraftType),
                            ContainerInput.QUICK_CRAFT);
                }
            }
            forward(real, -999, AbstractContainerMenu.getQuickcraftMask(2, drag.quickCraftType),
                    ContainerInput.QUICK_CRAFT);
            if (drag.source != null && !real.getCarried().isEmpty()) {
                int from = realIndex(real, drag.source);
                if (from >= 0) forward(real, from, 0, ContainerInput.PICKUP);
            }
        } else if (work instanceof Click click) {
            int realSlot = realIndex(real, click.address);
            if (realSlot < 0) {
                status = "Server slot could not be resolved";
                discardFirst(status);
                return;
            }
            // The live slot must still match the stack shown when the click was queued.
            if (!ItemStack.matches(real.getSlot(realSlot).getItem(), click.expected())) {
                discardFirst("Item changed. Scan storage again.");
                return;
            }
            boolean swapFromHotbar = click.input() == ContainerInput.SWAP
                    && click.button() >= 0 && click.button() < 9
                    && !mc.player.getInventory().getItem(click.button()).isEmpty();
            if (real.getSlot(realSlot).getItem().isEmpty() && real.getCarried().isEmpty() && !swapFromHotbar) {
                discardFirst("Server slot is empty: no item operation");
                return;
            }
            forward(real, realSlot, click.button, click.input);
        }
        // The live state is frozen before the head is popped, so the preview rests on it until the
        // re-snapshot. Items left on the real cursor pause the queue instead of updating the
        // cache.
        if (active != null && isStorageMenu(real)) freezeUnconfirmedDisplay(real);
        clicks.removeFirst();
        if (active != null && isStorageMenu(real)) {
            if (real.getCarried().isEmpty()) updateCacheAfterTransfer(real);
            else pauseQueue("Cursor was not empty after a transfer; check the chest manually");
        }
        refreshPreview();
    }

    /**
     * Re-reads the open chest into the cache, then drops the frozen state now that the cache holds
     * the same contents.
     */
    private void updateCacheAfterTransfer(AbstractContainerMenu menu) {
        if (active == null || !isStorageMenu(menu)) return;
        snapshot(menu, false);
        unconfirmedDisplay.clear();
        refreshPreview();
    }

    private void pauseQueue(String message) {
        queuePaused = true;
        status = message;
        refreshPreview();
    }

    /**
     * Reads the queue head, so it must be called before the queue is cleared.
     */
    private String stagedCompactionWarning() {
        Work work = clicks.peekFirst();
        return work instanceof Compact c && c.stagingSlot >= 0
                ? "; check temporary inventory slot " + c.stagingSlot + " for staged items" : "";
    }

    /**
     * Clears all remaining merges. The chest is closed only if the real cursor is empty, and the
     * warning names the staging slot when items may still sit there.
     */
    private void abortConsolidation(String message, Compact work) {
        String warning = work != null && work.stagingSlot >= 0
                ? "; staged items may be in inventory slot " + work.stagingSlot : "";
        LOG.warn("Aborted physical storage stacking: {}{}", message, warning);
        status = "Stacking stopped: " + message + warning;
        consolidating = false;
        clicks.clear();
        refreshPreview();
        if (active != null && mc.player.containerMenu.getCarried().isEmpty()) closePhysical();
        persistence.save();
    }

    private void finishConsolidationIfEmpty() {
        if (!consolidating) return;
        if (!clicks.isEmpty()) status = "Stacking " + consolidationCompleted + "/" + consolidationTotal;
        else {
            consolidating = false;
            status = "Stacked " + consolidationCompleted + " groups";
            LOG.debug("Storage stacking finished: {} of {} merges", consolidationCompleted, consolidationTotal);
            persistence.save();
            refreshPreview();
        }
    }

    /**
     * Pops the finished merge. A merge marked for rollback ends the whole consolidation, because
     * its remainder has already gone back to the source.
     */
    private void completedCompaction(Compact work, AbstractContainerMenu real) {
        clicks.removeFirst();
        if (work.rollback) {
            abortConsolidation("destination contents changed; any staged remainder was returned", work);
            return;
        }
        if (active != null && isStorageMenu(real)) {
            if (!real.getCarried().isEmpty()) {
                abortConsolidation("cursor occupied after merging", work);
                return;
            }
            updateCacheAfterTransfer(real);
        }
        consolidationCompleted++;
        finishConsolidationIfEmpty();
        refreshPreview();
    }

    /**
     * A Compact runs in phases. Within one chest, phase 0 merges directly: source 40 and
     * destination 50 with 14 moved become 26 and 64, and both counts are verified. Across chests,
     * phase 0 parks the whole source stack in an empty player slot. Phase 1 opens the destination,
     * places the stack, and returns the excess to that slot. Phase 2 reopens the source and puts
     * the remainder back.
     */
    private void performCompaction(Compact work, AbstractContainerMenu real) {
        StackConsolidator.Move move = work.move;
        if (!isStorageMenu(real) || active == null || !real.getCarried().isEmpty()) {
            abortConsolidation("physical storage menu/cursor is unavailable", work);
            return;
        }
        if (work.phase == 0) {
            int sourceIndex = realIndex(real, move.source());
            if (sourceIndex < 0 || !ItemStack.matches(real.getSlot(sourceIndex).getItem(), work.expectedSource)) {
                changed.add(move.source().chest());
                abortConsolidation("source changed since cached plan; refresh cache", work);
                return;
            }
            // For a merge within one chest, left click picks up the source and places on the
            // destination, and a second click on the source takes back anything that did not fit.
            if (!work.crossChest()) {
                int destinationIndex = realIndex(real, move.destination());
                ItemStack destination = destinationIndex < 0 ? ItemStack.EMPTY
                        : real.getSlot(destinationIndex).getItem();
                if (destinationIndex < 0 || !ItemStack.matches(destination, work.expectedDestination)
                        || !ItemStack.isSameItemSameComponents(work.expectedSource, destination)
                        || destination.getCount() + move.amount() > destination.getMaxStackSize()) {
                    changed.add(move.destination().chest());
                    abortConsolidation("destination changed since cached plan; refresh cache", work);
                    return;
                }
                forward(real, sourceIndex, 0, ContainerInput.PICKUP);
                forward(real, destinationIndex, 0, ContainerInput.PICKUP);
                if (!real.getCarried().isEmpty()) forward(real, sourceIndex, 0, ContainerInput.PICKUP);
                if (!real.getCarried().isEmpty()) {
                    abortConsolidation("unable to return partial stack to its source", work);
                    return;
                }
                int remaining = real.getSlot(sourceIndex).getItem().getCount();
                int merged = real.getSlot(destinationIndex).getItem().getCount();
                if (remaining != work.expectedSource.getCount() - move.amount()
                        || merged != work.expectedDestination.getCount() + move.amount()) {
                    changed.add(move.source().chest());
                    abortConsolidation("vanilla menu did not apply the expected same-chest merge", work);
                    return;
                }
                completedCompaction(work, real);
                return;
            }
            // Must find the same free slot that performNext checked before the chest opened.
            int emptySlot = freeInventorySlot();
            int actualSlot = emptySlot < 0 ? -1 : realIndex(real, new SlotAddress.Player(emptySlot));
            if (actualSlot < 0 || !real.getSlot(actualSlot).getItem().isEmpty()) {
                abortConsolidation("empty staging inventory slot was taken", work);
                return;
            }
            forward(real, sourceIndex, 0, ContainerInput.PICKUP);
            if (!ItemStack.matches(real.getCarried(), work.expectedSource)) {
                if (!real.getCarried().isEmpty()) forward(real, sourceIndex, 0, ContainerInput.PICKUP);
                abortConsolidation("source pickup did not match cached item", work);
                return;
            }
            forward(real, actualSlot, 0, ContainerInput.PICKUP);
            if (!real.getCarried().isEmpty() || !ItemStack.matches(real.getSlot(actualSlot).getItem(), work.expectedSource)) {
                abortConsolidation("could not stage stack in empty inventory cell", work);
                return;
            }
            // The whole source stack now sits in the player slot. Phase 1 needs the destination
            // chest, so the next step opens it.
            work.stagingSlot = emptySlot;
            work.staged = work.expectedSource.copy();
            work.phase = 1;
            updateCacheAfterTransfer(real);
            refreshPreview();
            return;
        }

        int playerIndex = realIndex(real, new SlotAddress.Player(work.stagingSlot));
        if (playerIndex < 0 || !ItemStack.matches(real.getSlot(playerIndex).getItem(), work.staged)) {
            abortConsolidation("temporary inventory stack changed during stacking", work);
            return;
        }
        if (work.phase == 1) {
            int destinationIndex = realIndex(real, move.destination());
            ItemStack destination = destinationIndex < 0 ? ItemStack.EMPTY : real.getSlot(destinationIndex).getItem();
            // If the destination no longer matches the plan, nothing is placed. The merge is
            // marked for rollback and moves to phase 2, and closing the chest lets the next step
            // open the source again.
            if (destinationIndex < 0 || !ItemStack.matches(destination, work.expectedDestination)
                    || !ItemStack.isSameItemSameComponents(work.staged, destination)
                    || destination.getCount() + move.amount() > destination.getMaxStackSize()) {
                changed.add(move.destination().chest());
                work.rollback = true;
                work.phase = 2;
                closePhysical();
                return;
            }
            forward(real, playerIndex, 0, ContainerInput.PICKUP);
            forward(real, destinationIndex, 0, ContainerInput.PICKUP);
            if (!real.getCarried().isEmpty()) forward(real, playerIndex, 0, ContainerInput.PICKUP);
            if (!real.getCarried().isEmpty()) {
                abortConsolidation("could not return excess items to staging inventory", work);
                return;
            }
            ItemStack remainder = real.getSlot(playerIndex).getItem().copy();
            int expectedRemainder = work.staged.getCount() - move.amount();
            int mergedCount = real.getSlot(destinationIndex).getItem().getCount();
            // With 40 parked, 50 in the destination and 14 planned, the expected result is 26 left
            // in the player slot and 64 in the destination.
            boolean exactMerge = remainder.getCount() == expectedRemainder
                    && mergedCount == work.expectedDestination.getCount() + move.amount();
            if ((!remainder.isEmpty() && !ItemStack.isSameItemSameComponents(remainder, work.staged))
                    || !ItemStack.isSameItemSameComponents(real.getSlot(destinationIndex).getItem(), work.staged)) {
                abortConsolidation("unexpected stack type after physical merge", work);
                return;
            }
            // A different count is not undone on the spot: the merge is flagged and ends the
            // consolidation once its remainder is restored.
            if (!exactMerge) {
                changed.add(move.destination().chest());
                work.rollback = true;
            }
            if (remainder.isEmpty()) {
                work.stagingSlot = -1;
                completedCompaction(work, real);
            } else {
                work.staged = remainder;
                work.phase = 2;
                updateCacheAfterTransfer(real);
            }
            return;
        }

        // The remainder goes back only if the source slot is empty or holds the same item with
        // room for all of it.
        int sourceIndex = realIndex(real, move.source());
        ItemStack current = sourceIndex < 0 ? ItemStack.EMPTY : real.getSlot(sourceIndex).getItem();
        if (sourceIndex < 0 || !(current.isEmpty() || ItemStack.isSameItemSameComponents(current, work.staged)
                && current.getCount() + work.staged.getCount() <= current.getMaxStackSize())) {
            abortConsolidation("source no longer has room to restore remainder", work);
            return;
        }
        forward(real, playerIndex, 0, ContainerInput.PICKUP);
        forward(real, sourceIndex, 0, ContainerInput.PICKUP);
        if (!real.getCarried().isEmpty()) forward(real, playerIndex, 0, ContainerInput.PICKUP);
        if (!real.getCarried().isEmpty() || !real.getSlot(playerIndex).getItem().isEmpty()) {
            abortConsolidation("could not restore remaining items to source chest", work);
            return;
        }
        work.stagingSlot = -1;
        completedCompaction(work, real);
    }

    /**
     * Searches from slot 35 down to 0, so the main inventory is used before the hotbar slots 0 to
     * 8.
     */
    private int freeInventorySlot() {
        for (int i = PLAYER_SLOTS - 1; i >= 0; i--) {
            if (mc.player.getInventory().getItem(i).isEmpty()) return i;
        }
        return -1;
    }

    /**
     * Plans a shift-click against predicted contents, starting from a copy of preview. From the
     * player, available containers are tried with those already holding the item first, then by
     * distance, until the stack is placed. Shulker boxes are never put into shulker boxes. From a
     * chest, the hotbar is filled from 8 down to 0, then slots 35 down to 9.
     */
    private void queueTransfer(SlotAddress source, ItemStack stack) {
        if (stack.isEmpty() || !mc.player.containerMenu.getCarried().isEmpty()) return;
        Map<SlotAddress, ItemStack> projected = new HashMap<>(preview);
        List<Transfer> transfers = new ArrayList<>();
        if (source instanceof SlotAddress.Player) {
            List<Target> targets = new ArrayList<>(nearby.values());
            targets.removeIf(target -> !targetAvailable(target));
            targets.sort(Comparator.comparing((Target target) -> !containsMatching(target, stack, projected))
                    .thenComparingDouble(Target::distanceSquared));
            for (Target target : targets) {
                if (projectedStack(projected, source).isEmpty()) break;
                if (mc.level.getBlockState(target.block).getBlock() instanceof ShulkerBoxBlock
                        && stack.getItem() instanceof BlockItem item
                        && item.getBlock() instanceof ShulkerBoxBlock) continue;
                List<SlotAddress> destinations = new ArrayList<>();
                PersistentCache.Cached cached = persistence.get(target.key);
                // A container with no cache entry cannot be planned against and is passed over.
                if (cached == null) continue;
                for (int slot = 0; slot < cached.stacks().size(); slot++) {
                    destinations.add(new SlotAddress.Chest(target.key, slot));
                }
                planTransfer(source, destinations, projected, transfers);
            }
        } else if (source instanceof SlotAddress.Chest) {
            List<SlotAddress> destinations = new ArrayList<>();
            for (int slot = 8; slot >= 0; slot--) destinations.add(new SlotAddress.Player(slot));
            for (int slot = PLAYER_SLOTS - 1; slot >= 9; slot--) destinations.add(new SlotAddress.Player(slot));
            planTransfer(source, destinations, projected, transfers);
        }
        if (transfers.isEmpty()) {
            status = "No room for this stack";
            return;
        }
        // All planned transfers are queued together or none are, so a shift-click is never split
        // by the 1024 cap.
        if (clicks.size() + transfers.size() > 1024) {
            status = "Terminal queue full; wait for transfers";
            return;
        }
        for (Transfer transfer : transfers) enqueue(transfer);
        refreshPreview();
        pump();
    }

    private boolean containsMatching(Target target, ItemStack stack, Map<SlotAddress, ItemStack> projected) {
        PersistentCache.Cached cached = persistence.get(target.key);
        if (cached == null) return false;
        for (int slot = 0; slot < cached.stacks().size(); slot++) {
            ItemStack existing = projectedStack(projected, new SlotAddress.Chest(target.key, slot));
            if (!existing.isEmpty() && ItemStack.isSameItemSameComponents(stack, existing)) return true;
        }
        return false;
    }

    /**
     * A projected entry is copied. Otherwise the cache or live inventory decides, through
     * sourceStack.
     */
    private ItemStack projectedStack(Map<SlotAddress, ItemStack> projected, SlotAddress address) {
        ItemStack stack = projected.get(address);
        return stack == null ? sourceStack(address) : stack.copy();
    }

    /**
     * The first pass tops up matching stacks; the second fills empty slots, capped by the source
     * item's stack limit. 64 items offered to a slot holding 50 and then an empty slot place 14
     * and 50. Each placement records its destination's prior stack, and the projection is updated
     * so later plans see the result.
     */
    private void planTransfer(SlotAddress source, List<SlotAddress> destinations,
                              Map<SlotAddress, ItemStack> projected, List<Transfer> transfers) {
        ItemStack original = projectedStack(projected, source);
        if (original.isEmpty()) return;
        ItemStack remaining = original.copy();
        List<Placement> placements = new ArrayList<>();
        // First pass tops up matching stacks, second pass fills empty slots.
        for (int pass = 0; pass < 2 && !remaining.isEmpty(); pass++) {
            for (SlotAddress destination : destinations) {
                ItemStack existing = projectedStack(projected, destination);
                if (pass == 0 ? existing.isEmpty() : !existing.isEmpty()) continue;
                if (!existing.isEmpty() && !ItemStack.isSameItemSameComponents(original, existing)) continue;
                int amount = Math.min(remaining.getCount(), original.getMaxStackSize() - existing.getCount());
                if (amount <= 0) continue;
                placements.add(new Placement(destination, amount, existing.copy()));
                ItemStack filled = original.copy();
                filled.setCount(existing.getCount() + amount);
                projected.put(destination, filled);
                remaining.shrink(amount);
                if (remaining.isEmpty()) break;
            }
        }
        if (placements.isEmpty()) return;
        projected.put(source, remaining);
        transfers.add(new Transfer(source, List.copyOf(placements), original));
    }

    /**
     * Checks the source and every destination against the plan before clicking, including mayPlace
     * and the slot's limit. It then moves the items and confirms the final counts. A failed
     * confirmation throws, and pump or dispatch catches it and pauses the queue.
     */
    private boolean performTransfer(Transfer transfer, AbstractContainerMenu real) {
        int from = realIndex(real, transfer.source());
        if (from < 0 || !real.getCarried().isEmpty()
                || !ItemStack.matches(real.getSlot(from).getItem(), transfer.expected())) {
            discardFirst("Source changed; refresh storage");
            return false;
        }
        int total = 0;
        for (Placement placement : transfer.placements()) {
            int index = realIndex(real, placement.destination());
            if (index < 0 || !ItemStack.matches(real.getSlot(index).getItem(), placement.expected())
                    || !real.getSlot(index).mayPlace(transfer.expected())
                    || placement.expected().getCount() + placement.amount()
                    > real.getSlot(index).getMaxStackSize(transfer.expected())) {
                discardFirst("Destination changed; refresh storage");
                return false;
            }
            total += placement.amount();
        }
        // When the total equals half rounded up, a right-click pickup takes exactly that many: 5
        // of 10 is taken with button 1, otherwise the whole stack is picked up.
        int pickup = total == (transfer.expected().getCount() + 1) / 2 ? 1 : 0;
        forward(real, from, pickup, ContainerInput.PICKUP);
        for (Placement placement : transfer.placements()) {
            int index = realIndex(real, placement.destination());
            int room = real.getSlot(index).getMaxStackSize(real.getCarried())
                    - real.getSlot(index).getItem().getCount();
            // Placing everything carried, or exactly filling the slot's room, takes one left
            // click. Any other amount is placed one item at a time with right clicks, so 3 of a
            // carried 10 takes 3 clicks and the other 7 go back to the source.
            if (placement.amount() == real.getCarried().getCount() || placement.amount() == room) {
                forward(real, index, 0, ContainerInput.PICKUP);
            } else {
                for (int i = 0; i < placement.amount(); i++) {
                    forward(real, index, 1, ContainerInput.PICKUP);
                }
            }
        }
        if (!real.getCarried().isEmpty()) forward(real, from, 0, ContainerInput.PICKUP);
        if (!real.getCarried().isEmpty()
                || real.getSlot(from).getItem().getCount() != transfer.expected().getCount() - total) {
            throw new StorageInteractionException("The storage transfer could not be confirmed");
        }
        for (Placement placement : transfer.placements()) {
            int index = realIndex(real, placement.destination());
            if (real.getSlot(index).getItem().getCount() != placement.expected().getCount() + placement.amount()) {
                throw new StorageInteractionException("The storage transfer could not be confirmed");
            }
        }
        return true;
    }

    /**
     * Drops the real cursor into the lowest-numbered empty player slot and records it for
     * performNext to pick up again. Fails if the menu has no such slot or items remain carried.
     */
    private boolean stageCursor() {
        AbstractContainerMenu real = mc.player.containerMenu;
        for (int index = 0; index < PLAYER_SLOTS; index++) {
            if (mc.player.getInventory().getItem(index).isEmpty()) {
                int slot = realIndex(real, new SlotAddress.Player(index));
                if (slot >= 0) {
                    forward(real, slot, 0, ContainerInput.PICKUP);
                    if (!real.getCarried().isEmpty()) return false;
                    stagedInventorySlot = index;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A chest address resolves to its own index only while that chest is the active menu, because
     * storage slots come first. A player address is found by scanning the menu for the
     * player-inventory slot with that container index, and -1 means it is absent.
     */
    private int realIndex(AbstractContainerMenu real, SlotAddress address) {
        if (address instanceof SlotAddress.Chest chest) {
            if (active == null || !active.key.equals(chest.chest()) || !isStorageMenu(real)) return -1;
            int slots = storageSlots(real);
            return chest.slot() < slots ? chest.slot() : -1;
        }
        int inventorySlot = ((SlotAddress.Player) address).slot();
        for (Slot s : real.slots) {
            if (s.container == mc.player.getInventory() && s.getContainerSlot() == inventorySlot) {
                return s.index;
            }
        }
        return -1;
    }

    /**
     * The outside slot -999 is always accepted; any other slot must fit the menu. The active
     * container must still validate and the menu must still be the player's current one, or the
     * call throws. With no active chest the player's own menu is clicked through the game mode,
     * and other menus go through the transport.
     */
    private void forward(AbstractContainerMenu real, int slot, int button, ContainerInput input) {
        if (slot != -999 && (slot < 0 || slot >= real.slots.size()) || active != null && !targetAvailable(active)
                || mc.gameMode == null || mc.player == null || mc.player.containerMenu != real) {
            throw new StorageInteractionException("The active inventory is unavailable");
        }
        LOG.debug("Forwarding terminal input: liveMenu={}, slot={}, button={}, input={}, carried={}",
                real.containerId, slot, button, input, real.getCarried().getCount());
        if (active == null && real == mc.player.inventoryMenu) {
            mc.gameMode.handleContainerInput(real.containerId, slot, button, input, mc.player);
        } else if (!storageTransport.sendClick(real, slot, button, input)) {
            throw new StorageInteractionException("The storage interaction could not be sent");
        }
    }

    /**
     * The block must still be storage, its canonical key must be unchanged (a single chest joined
     * into a double moves its key), and it must not be excluded.
     */
    private boolean targetAvailable(Target target) {
        return mc.level != null && isStorage(mc.level.getBlockState(target.block))
                && target.key.equals(keyFor(mc, target.block))
                && !persistence.isExcluded(containerKeys(mc, target.block));
    }

    /**
     * Tears the session down after the connection is gone, without sending a container close.
     */
    public void disconnected() {
        if (!open) return;
        open = false;
        queuePaused = false;
        opening = null;
        active = null;
        storageTransport.reset();
        scanning = false;
        consolidating = false;
        clicks.clear();
        preview.clear();
        dragBuilder = null;
        held = null;
        model.close();
        persistence.save();
        TelveRix.sessionClosed(this);
    }

    /**
     * Reacts only to a close of the active menu's id. With a consolidation in progress or items on
     * the real cursor, the queue pauses with a warning. Otherwise queued work is retried after a
     * cooldown, and any scan ends.
     */
    public void serverClosed(int id) {
        if (!isOpen() || active == null || activeMenuId != id) return;
        boolean safeToRetry = !consolidating && mc.player.containerMenu.getCarried().isEmpty();
        active = null;
        storageTransport.reset();
        activeMenuId = -1;
        awaitingContents = false;
        scanning = false;
        if (!safeToRetry) {
            String warning = stagedCompactionWarning();
            consolidating = false;
            queuePaused = true;
            status = "Server closed storage with a pending cursor/staging action" + warning;
            LOG.warn("Queue paused on server menu close {} with {} pending action(s){}",
                    id, clicks.size(), warning);
        } else if (!clicks.isEmpty()) {
            retryAfterTick = tick + RETRY_COOLDOWN_TICKS;
            status = "Server closed storage; retrying " + clicks.size() + " pending action(s)";
            LOG.warn("Storage menu {} closed by server with {} pending actions; queue preserved",
                    id, clicks.size());
        }
        restoreScreen();
    }

    /**
     * During consolidation a paused queue stays paused. Otherwise work restarts after the cooldown
     * with a fresh retry count.
     */
    private void resumeQueueIfPaused() {
        if (!queuePaused || consolidating) return;
        queuePaused = false;
        openRetries = 0;
        retryAfterTick = tick + RETRY_COOLDOWN_TICKS;
        status = "Resuming " + clicks.size() + " pending terminal action(s)";
    }

    /**
     * Full teardown while still connected: clears every queue and display state, closes any open
     * menu, saves the cache and deregisters the session.
     */
    public void close() {
        if (!open) return;
        open = false;
        queuePaused = false;
        scanning = false;
        consolidating = false;
        clicks.clear();
        preview.clear();
        unconfirmedDisplay.clear();
        dragBuilder = null;
        held = null;
        if (mc.player != null && mc.level != null) {
            mc.player.closeContainer();
        }
        active = null;
        storageTransport.reset();
        activeMenuId = -1;
        opening = null;
        model.close();
        persistence.save();
        TelveRix.sessionClosed(this);
    }

    /**
     * block is the position used for opening and reach checks, and distanceSquared is its distance
     * from the eye when it was discovered.
     */
    private record Target(ChestKey key, BlockPos block, double distanceSquared) {}

    /**
     * displayed is what the cursor shows (half for a right click), and expected is the whole
     * source stack seen at pickup.
     */
    private record Held(SlotAddress source, int button, ItemStack displayed, ItemStack expected) {}

    private sealed interface Work permits Click, Drag, Exchange, CollectPlayer, Compact, Transfer {}

    /**
     * amount is the number of items to add to destination, and expected is the stack the
     * destination must hold before this placement.
     */
    private record Placement(SlotAddress destination, int amount, ItemStack expected) {}

    /**
     * expected is the full source stack the live slot must still hold when the transfer runs.
     */
    private record Transfer(SlotAddress source, List<Placement> placements,
                            ItemStack expected) implements Work {}

    /**
     * A pickup at source with pickupButton, then a placement at destination with placementButton;
     * expected is the source stack at pickup time.
     */
    private record Exchange(SlotAddress source, SlotAddress destination, int pickupButton,
                            int placementButton, ItemStack expected) implements Work {}

    /**
     * A raw click, where expected is the stack the clicked slot showed when it was queued.
     */
    private record Click(SlotAddress address, int button, ContainerInput input,
                         ItemStack expected) implements Work {}

    /**
     * source is null when the drag starts from the real cursor; otherwise the items are first
     * picked up from it with pickupButton.
     */
    private record Drag(List<SlotAddress> addresses, int quickCraftType,
                        SlotAddress source, int pickupButton,
                        ItemStack expected) implements Work {}

    /**
     * source is the player slot clicked, and expected is its stack, which must still be there when
     * the work runs.
     */
    private record CollectPlayer(SlotAddress.Player source,
                                 ItemStack expected) implements Work {}

    private static final class DragBuilder {
        final int type;
        final LinkedHashSet<SlotAddress> addresses = new LinkedHashSet<>();

        DragBuilder(int type) {
            this.type = type;
        }
    }

    /**
     * Mutable state for one planned merge. phase runs 0 for pickup at the source, 1 for deposit at
     * the destination and 2 for returning the remainder. stagingSlot and staged track items parked
     * in a player slot between chests, and rollback ends the consolidation after the return.
     */
    private static final class Compact implements Work {
        final StackConsolidator.Move move;
        final ItemStack expectedSource;
        final ItemStack expectedDestination;
        int phase;
        int stagingSlot = -1;
        ItemStack staged = ItemStack.EMPTY;
        boolean rollback;

        Compact(StackConsolidator.Move move, ItemStack source, ItemStack destination) {
            this.move = move;
            this.expectedSource = source.copy();
            this.expectedDestination = destination.copy();
        }

        boolean crossChest() {
            return !move.source().chest().equals(move.destination().chest());
        }
    }

    /**
     * Unchecked, so it can leave deep click code. pump and dispatch catch it and pause the queue.
     */
    private static final class StorageInteractionException extends RuntimeException {
        StorageInteractionException(String message) {
            super(message);
        }
    }
}
