/*
 * Checks the terminal's view model: per-chest snapshots with revisions, an order fixed at open and
 * kept through updates, search and scrolling, and moves that swap cells or fill padding cells with
 * no chest slot behind them. Cells print as dimension, slot and name, or as a dash for padding.
 */
package dev.telverix.core;

import static java.util.stream.Collectors.joining;
import static org.junit.jupiter.api.Assertions.*;

import dev.telverix.core.TerminalModel.DisplaySlot;
import dev.telverix.core.TerminalModel.Item;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;
import org.junit.jupiter.api.Test;

class TerminalModelTest {
    static final ChestKey A = new ChestKey("A", 0, 0, 0), B = new ChestKey("B", 1, 0, 0);

    static List<Item<String>> items(String... names) {
        return Arrays.stream(names).map(n -> new Item<>(n, n, n, n.isEmpty() ? 0 : 1)).toList();
    }

    static SlotAddress.Chest at(ChestKey k, int slot) { return new SlotAddress.Chest(k, slot); }

    static String show(List<DisplaySlot<String>> slots) {
        return slots.stream().map(d -> d.address() == null ? "-"
                : d.address().chest().dimension() + d.address().slot() + d.stack().searchableName()).collect(joining(" "));
    }

    static TerminalModel<String> open(List<Item<String>> a, List<Item<String>> b) {
        var m = new TerminalModel<String>();
        m.acceptSnapshot(A, a, 0);
        if (b != null) m.acceptSnapshot(B, b, 0);
        m.open();
        return m;
    }

    @Test
    void openSortsNonEmptyFirstThenByIdentityStably() {
        var m = open(items("b", "", "a"), items("a", ""));
        // Filled cells come first, sorted by name with ties left in snapshot order (A2a before
        // B0a); the empty A1 and B1 follow.
        assertEquals("A2a B0a A0b A1 B1", show(m.allOrdered()));
        // Opening twice throws, and so does a snapshot that contains null.
        assertThrows(IllegalStateException.class, m::open);
        assertThrows(IllegalArgumentException.class,
                () -> m.acceptSnapshot(A, Arrays.asList(new Item<>("x", "x", "x", 1), null), 1));
    }

    @Test
    void olderRevisionIgnoredEqualReplaces() {
        var m = new TerminalModel<String>();
        m.acceptSnapshot(A, items("x"), 5);
        m.acceptSnapshot(A, items("y"), 4);
        m.open();
        assertEquals("A0x", show(m.allOrdered()));
        m.acceptSnapshot(A, items("z"), 5);
        // Revision 4 arriving after 5 was dropped, while an equal revision replaces the snapshot
        // even when the terminal is open.
        assertEquals("A0z", show(m.allOrdered()));
    }

    @Test
    void updateWhileOpenKeepsArrangement() {
        var m = open(items("a", "b", "c"), items("d"));
        assertTrue(m.swapVisual(at(A, 0), at(B, 0)));
        assertFalse(m.swapVisual(at(A, 0), at(B, 5)));
        // The successful swap trades the display places of A0 and B0; B5 does not exist, so that
        // swap fails.
        assertEquals("B0d A1b A2c A0a", show(m.allOrdered()));
        m.acceptSnapshot(A, items("a"), 1);
        // A1 and A2 are missing from the new A snapshot, so they drop out while the other cells
        // keep their places.
        assertEquals("B0d A0a", show(m.allOrdered()));
        m.acceptSnapshot(B, items("d", "b"), 1);
        assertEquals("B0d A0a B1b", show(m.allOrdered()));
    }

    @Test
    void searchIsCaseInsensitiveAndResetsScroll() {
        var m = open(items("Apple", "Pear", "grape"), null);
        m.scrollToRow(1);
        assertEquals("A1Pear", show(m.visible(1, 1)));
        m.search("aP");
        assertEquals("A0Apple", show(m.visible(1, 1)));
        // Search ignores case: aP matches Apple and grape, and the window returns to row 0.
        assertEquals(2, m.filteredCount());
    }

    @Test
    void visibleWindowIsClamped() {
        var m = open(items(), null);
        assertEquals(List.of(), m.visible(1, 1));
        assertThrows(IllegalArgumentException.class, () -> m.visible(0, 6));
        m.acceptSnapshot(A, items(IntStream.range(10, 30).mapToObj(i -> "i" + i).toArray(String[]::new)), 1);
        m.scrollToRow(Integer.MAX_VALUE);
        assertEquals("A18i28 A19i29", show(m.visible(2, 3)));
        m.scrollToRow(-3);
        // Out-of-range rows are clamped rather than rejected: the window ends at i28 i29 and
        // starts again at i10.
        assertEquals("A0i10 A1i11", show(m.visible(2, 1)));
    }

    @Test
    void moveIntoUnbackedCellPadsAndRefuses() {
        var m = open(items("a", "b"), null);
        m.search("a");
        assertFalse(m.moveIntoUnbackedCell(at(A, 0), 3));
        m.search("");
        assertTrue(m.moveIntoUnbackedCell(at(A, 0), 3));
        // The moved item leaves a padding cell behind, and another padding cell fills the gap up
        // to cell 3.
        assertEquals("- A1b - A0a", show(m.allOrdered()));
        assertFalse(m.moveIntoUnbackedCell(at(A, 1), 3));
        assertEquals(4, m.filteredCount());
        m.search("b");
        assertEquals(1, m.filteredCount());
    }

    @Test
    void placeInFirstEmptySlotBeforeSource() {
        var m = open(items("a", "b", "c", "d"), null);
        assertFalse(m.placeInFirstEmptySlot(at(A, 1), s -> s.slot() != 2));
        assertTrue(m.placeInFirstEmptySlot(at(A, 3), s -> s.slot() != 2));
        // A cell before the source counts as empty when its address fails the predicate, so A3
        // swaps places with A2, while A1 has no such cell before it.
        assertEquals("A0a A1b A3d A2c", show(m.allOrdered()));
        m.moveIntoUnbackedCell(at(A, 1), 4);
        assertTrue(m.placeInFirstEmptySlot(at(A, 2), s -> true));
        // A padding cell counts as empty whatever the predicate says.
        assertEquals("A0a A2c A3d - A1b", show(m.allOrdered()));
    }

    @Test
    void clearCacheKeepsSessionAndSearch() {
        var m = open(items("Apple", "Pear"), null);
        m.search("pear");
        m.clearCache();
        assertEquals(0, m.chestCount());
        assertEquals(List.of(), m.allOrdered());
        m.acceptSnapshot(B, items("Apple", "Pear"), 0);
        // The search text survives clearCache and applies to the new snapshot.
        assertEquals("B1Pear", show(m.visible(9, 6)));
    }
}
