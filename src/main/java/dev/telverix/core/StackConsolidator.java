/*
 * Plans chest-to-chest moves that merge partial stacks sharing an identity. Counts are simulated
 * in working copies, so each planned move sees the effect of the earlier ones. Within each
 * identity group it repeatedly fills the fullest partial stack from a chosen partial source, until
 * no pair remains or the move budget runs out. Each move records the counts before it, so a caller
 * can check them against the chest before acting.
 */
package dev.telverix.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Space-saving planner.
 *
 * <p>Plans moves that merge partial stacks of the same identity into the
 * fullest partial stack, up to a fixed move budget.</p>
 */
public final class StackConsolidator {
    private StackConsolidator() {}

    /** Occupied chest slot; cells with equal {@code identity} may be merged. */
    public record Cell(ChestKey chest, int slot, String identity, int count, int maximum) {
        public Cell {
            Objects.requireNonNull(chest);
            Objects.requireNonNull(identity);
            if (slot < 0 || count <= 0 || maximum <= 0 || count > maximum)
                throw new IllegalArgumentException("invalid physical stack");
        }
        public SlotAddress.Chest address() { return new SlotAddress.Chest(chest, slot); }
    }

    public record Move(
            SlotAddress.Chest source,
            SlotAddress.Chest destination,
            int amount,
            int sourceBefore,
            int destinationBefore
    ) {
        public Move {
            if (source.equals(destination) || amount <= 0 || sourceBefore < amount || destinationBefore < 0)
                throw new IllegalArgumentException("invalid consolidation move");
        }
    }

    private static final class Mutable {
        final Cell cell;
        int count;

        Mutable(Cell cell) {
            this.cell = cell;
            this.count = cell.count();
        }
    }

    public static List<Move> plan(List<Cell> cells, int maximumMoves) {
        if (maximumMoves < 0) throw new IllegalArgumentException("maximumMoves");
        Map<String, List<Mutable>> groups = new LinkedHashMap<>();
        // The LinkedHashMap keeps groups in the order their identities first appear, so under a
        // small budget the earlier groups get their moves first.
        for (Cell cell : cells) groups.computeIfAbsent(cell.identity(), k -> new ArrayList<>()).add(new Mutable(cell));
        List<Move> result = new ArrayList<>();
        for (List<Mutable> group : groups.values()) {
            while (result.size() < maximumMoves) {
                Mutable destination = null;
                for (Mutable cell : group) {
                    // Full cells and cells emptied by earlier moves are skipped; the strict
                    // comparison keeps the first cell in input order when counts tie.
                    if (cell.count == 0 || cell.count >= cell.cell.maximum()) continue;
                    if (destination == null || cell.count > destination.count) destination = cell;
                }
                if (destination == null) break;

                // Prefer a source that fits entirely, then the smaller one, then one in the destination's chest.
                Mutable source = null;
                for (Mutable candidate : group) {
                    if (candidate == destination || candidate.count == 0 ||
                            candidate.count >= candidate.cell.maximum()) continue;
                    int capacity = destination.cell.maximum() - destination.count;
                    boolean fullyAbsorbed = candidate.count <= capacity;
                    boolean currentFullyAbsorbed = source != null && source.count <= capacity;
                    if (source == null
                            || (fullyAbsorbed && !currentFullyAbsorbed)
                            || (fullyAbsorbed == currentFullyAbsorbed && candidate.count < source.count)
                            || (fullyAbsorbed == currentFullyAbsorbed
                                    && candidate.count == source.count
                                    && candidate.cell.chest().equals(destination.cell.chest())
                                    && !source.cell.chest().equals(destination.cell.chest()))) {
                        source = candidate;
                    }
                }
                if (source == null) break;

                // Each move either empties the source or fills the destination, so the loop ends.
                // With a maximum of 64 and counts 40, 30 and 10, the 10 goes first into the 40
                // because it fits within the 24 free. Then 14 of the 30 go into the 50, leaving
                // 64, 16 and 0 and no further pair.
                int amount = Math.min(source.count, destination.cell.maximum() - destination.count);
                if (amount <= 0) break;
                result.add(new Move(
                        source.cell.address(),
                        destination.cell.address(),
                        amount,
                        source.count,
                        destination.count));
                source.count -= amount;
                destination.count += amount;
            }
            // Once the budget is spent, later groups get no moves at all.
            if (result.size() == maximumMoves) break;
        }
        return List.copyOf(result);
    }
}
