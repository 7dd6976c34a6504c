/*
 * Checks the stack-merge planner. Each move takes a partial stack into the fullest partial stack
 * of the same id. Counts are updated as moves are planned, and the move limit is shared across all
 * ids.
 */
package dev.telverix.core;

import static dev.telverix.core.StackConsolidator.plan;
import static org.junit.jupiter.api.Assertions.*;

import dev.telverix.core.StackConsolidator.Cell;
import dev.telverix.core.StackConsolidator.Move;
import java.util.List;
import org.junit.jupiter.api.Test;

class StackConsolidatorTest {
    static final ChestKey A = new ChestKey("a", 0, 0, 0), B = new ChestKey("b", 1, 0, 0);

    static Cell c(ChestKey k, int slot, String id, int n) { return new Cell(k, slot, id, n, 64); }

    /**
     * A Move records the two slots, the amount, and both counts as they were before the move.
     */
    static Move mv(ChestKey s, int ss, ChestKey d, int ds, int amount, int sb, int db) {
        return new Move(new SlotAddress.Chest(s, ss), new SlotAddress.Chest(d, ds), amount, sb, db);
    }

    @Test
    void picksFullestPartialDestinationAndPreferredSource() {
        // fitting beats non-fitting, then the smaller one
        var cells = List.of(c(A, 0, "x", 64), c(B, 0, "x", 20), c(A, 1, "x", 50), c(B, 1, "x", 12), c(B, 2, "x", 10));
        // A1 holds 50 and so has room for 14; B1 (12) and B2 (10) both fit, and B2 is the smaller.
        assertEquals(List.of(mv(B, 2, A, 1, 10, 10, 50)), plan(cells, 1));
        assertEquals(List.of(mv(A, 3, A, 1, 10, 10, 50)),
                plan(List.of(c(A, 1, "x", 50), c(B, 2, "x", 10), c(A, 3, "x", 10)), 1));
        // The only partial stack has nothing to merge with.
        assertEquals(List.of(), plan(List.of(c(A, 0, "x", 64), c(A, 1, "x", 63)), 5));
    }

    @Test
    void sharedBudgetOverSimulatedCounts() {
        var cells = List.of(c(A, 0, "x", 10), c(A, 1, "y", 5), c(A, 2, "x", 20), c(B, 0, "x", 30), c(B, 1, "y", 6));
        var x = List.of(mv(A, 0, B, 0, 10, 10, 30), mv(A, 2, B, 0, 20, 20, 40));
        // B0 goes from 30 to 40 after the first move, so the second move is planned against 40.
        assertEquals(x, plan(cells, 2));
        assertEquals(List.of(x.get(0), x.get(1), mv(A, 1, B, 1, 5, 5, 6)), plan(cells, 3));
        assertEquals(List.of(), plan(cells, 0));
        assertThrows(IllegalArgumentException.class, () -> plan(cells, -1));
    }
}
