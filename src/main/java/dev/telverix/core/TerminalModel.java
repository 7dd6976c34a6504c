/*
 * Caches the latest item list for each chest, guarded by a revision. While a session is open it
 * also keeps one flat display order of chest cells, which the user can rearrange visually. open
 * and resort rebuild this order sorted, while snapshots that arrive during a session patch it in
 * place. Search and scroll choose the window that visible returns. Cells with a null address fill
 * the gaps left by visual moves. Every public method synchronizes on the instance, so the cache,
 * order, search and scroll change together.
 */
package dev.telverix.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

/** Ordered, searchable session view over per-chest item snapshots. */
public final class TerminalModel<T> {
    public record Item<T>(T value, String searchableName, String identity, int count) {
        public Item {
            if (count < 0) throw new IllegalArgumentException("count");
            Objects.requireNonNull(searchableName); Objects.requireNonNull(identity);
        }
        public boolean empty() { return count == 0; }
    }
    public record DisplaySlot<T>(SlotAddress.Chest address, Item<T> stack) {}
    private record Snapshot<T>(List<Item<T>> stacks, long revision) {}

    private final Map<ChestKey, Snapshot<T>> chests = new LinkedHashMap<>();
    /** Display order; a {@code null} address marks an unbacked visual cell. */
    private final List<DisplaySlot<T>> ordered = new ArrayList<>();
    private String search = "";
    private boolean sessionOpen;
    private int scrollRow;

    public synchronized void open() {
        // A second open without a close is rejected; open resets search and scroll and rebuilds
        // the order from the cached snapshots.
        if (sessionOpen) throw new IllegalStateException("terminal session already open");
        sessionOpen = true;
        scrollRow = 0;
        search = "";
        rebuildOrder();
    }

    public synchronized void close() {
        sessionOpen = false;
        search = "";
        scrollRow = 0;
        // Only the display order is cleared; cached snapshots stay for the next open.
        ordered.clear();
    }

    public synchronized void acceptSnapshot(ChestKey key, List<Item<T>> stacks, long revision) {
        Objects.requireNonNull(key); Objects.requireNonNull(stacks);
        if (stacks.stream().anyMatch(Objects::isNull)) throw new IllegalArgumentException("null item");
        Snapshot<T> previous = chests.get(key);
        // Older revisions are dropped, and an equal revision replaces the stored list.
        if (previous != null && revision < previous.revision) return;
        chests.put(key, new Snapshot<>(List.copyOf(stacks), revision));
        if (sessionOpen) updateDisplayedStacks(key);
    }

    public synchronized boolean placeInFirstEmptySlot(SlotAddress.Chest source,
                                                      Predicate<SlotAddress.Chest> occupied) {
        if (!sessionOpen) return false;
        int from = -1;
        for (int i = 0; i < ordered.size(); i++) if (source.equals(ordered.get(i).address())) { from = i; break; }
        // Only positions before the source are tried, so a cell can only move toward the front. If
        // the source is not displayed, from stays -1 and nothing is scanned.
        for (int i = 0; i < from; i++) {
            SlotAddress.Chest address = ordered.get(i).address();
            if (address == null || !occupied.test(address)) {
                Collections.swap(ordered, from, i); return true;
            }
        }
        return false;
    }

    /** Swaps the display positions of two displayed cells. */
    public synchronized boolean swapVisual(SlotAddress.Chest source, SlotAddress.Chest destination) {
        if (!sessionOpen || source.equals(destination)) return false;
        int from = -1, to = -1;
        for (int i = 0; i < ordered.size(); i++) {
            if (source.equals(ordered.get(i).address())) from = i;
            if (destination.equals(ordered.get(i).address())) to = i;
        }
        if (from < 0 || to < 0) return false;
        Collections.swap(ordered, from, to); return true;
    }

    /** A visual drop into empty space; the vacated position becomes an unbacked cell. */
    public synchronized boolean moveIntoUnbackedCell(SlotAddress.Chest source, int position) {
        // Positions are indices into the full, unfiltered order.
        if (!sessionOpen || !search.isEmpty() ||
                position < 0 || position >= 131072) return false;
        int from = -1;
        for (int i = 0; i < ordered.size(); i++)
            if (source.equals(ordered.get(i).address())) { from = i; break; }
        if (from < 0) return false;
        // The order is padded with unbacked cells until the position exists. If the target turns
        // out to be backed, false is returned and the padding remains.
        while (ordered.size() <= position)
            ordered.add(new DisplaySlot<>(null, new Item<>(null, "", "", 0)));
        if (ordered.get(position).address() != null) return false;
        DisplaySlot<T> moved = ordered.get(from);
        ordered.set(from, new DisplaySlot<>(null, new Item<>(null, "", "", 0)));
        ordered.set(position, moved);
        return true;
    }

    /** Drops all cached snapshots and the display order. */
    public synchronized void clearCache() {
        chests.clear();
        // The session and search stay as they are, so visible returns nothing until a snapshot
        // arrives or resort rebuilds the order.
        ordered.clear();
        scrollRow = 0;
    }

    public synchronized int chestCount() { return chests.size(); }
    public synchronized List<DisplaySlot<T>> allOrdered() { return List.copyOf(ordered); }
    public synchronized int filteredCount() {
        return (int) ordered.stream()
                .filter(slot -> search.isEmpty() ||
                        slot.stack().searchableName().toLowerCase(Locale.ROOT).contains(search))
                .count();
    }
    public synchronized void resort() {
        // When closed, only the scroll resets.
        if (sessionOpen) rebuildOrder();
        scrollRow = 0;
    }
    public synchronized void search(String query) {
        // Matching is a case-insensitive substring test, with names lowercased at filter time; the
        // display order is not changed.
        search = Objects.requireNonNull(query).toLowerCase(Locale.ROOT);
        scrollRow = 0;
    }
    public synchronized void scrollToRow(int row) {
        scrollRow = Math.max(0, row);
    }

    /** Returns only the filtered cells inside the window starting at the current scroll row. */
    public synchronized List<DisplaySlot<T>> visible(int columns, int rows) {
        if (!sessionOpen) return List.of();
        if (columns <= 0 || rows <= 0) throw new IllegalArgumentException("invalid view size");
        List<DisplaySlot<T>> filtered = ordered.stream()
                .filter(slot -> search.isEmpty()
                        || slot.stack().searchableName().toLowerCase(Locale.ROOT).contains(search))
                .toList();
        // The long product avoids int overflow, and the result is clamped to the start of the last
        // row. With 10 filtered cells, 4 columns, 2 rows and scroll row 5, first is min(20, 8) = 8
        // and end is 10, giving 2 cells. With no cells, (-1)/4 truncates to 0, giving an empty
        // list.
        int first = (int) Math.min((long) scrollRow * columns,
                Math.max(0, (filtered.size() - 1) / columns * columns));
        int end = Math.min(filtered.size(), first + columns * rows);
        return filtered.subList(first, end);
    }

    private void rebuildOrder() {
        ordered.clear();
        chests.forEach((key, snap) -> {
            for (int i = 0; i < snap.stacks.size(); i++)
                ordered.add(new DisplaySlot<>(new SlotAddress.Chest(key, i), snap.stacks.get(i)));
        });
        // Non-empty cells sort first, then by identity; List.sort is stable, so ties keep the
        // chest insertion order and slot order.
        ordered.sort(Comparator.<DisplaySlot<T>, Boolean>comparing(d -> d.stack.empty())
                .thenComparing(d -> d.stack.identity()));
    }

    /** Updates this chest's cells in place, keeping the current order and unbacked cells. */
    private void updateDisplayedStacks(ChestKey key) {
        Snapshot<T> snap = chests.get(key);
        for (int i = 0; i < ordered.size(); i++) {
            DisplaySlot<T> existing = ordered.get(i);
            if (existing.address == null || !existing.address.chest().equals(key)) continue;
            int index = existing.address.slot();
            // A cell whose slot is beyond the new list is removed, and i-- re-examines the element
            // that shifted into i.
            if (index >= snap.stacks.size()) ordered.remove(i--);
            else ordered.set(i, new DisplaySlot<>(existing.address, snap.stacks.get(index)));
        }
        // Slots not yet displayed are appended at the end and stay there, out of sorted order,
        // until the next rebuild.
        for (int slot = 0; slot < snap.stacks.size(); slot++) {
            int physicalSlot = slot;
            if (ordered.stream().noneMatch(d -> d.address != null &&
                    d.address.chest().equals(key) && d.address.slot() == physicalSlot)) {
                ordered.add(new DisplaySlot<>(new SlotAddress.Chest(key, slot), snap.stacks.get(slot)));
            }
        }
    }
}
