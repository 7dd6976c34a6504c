/*
 * Checks the range checks on slot addresses and that a chest key requires a dimension.
 */
package dev.telverix.core;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SlotAddressTest {
    /**
     * The key uses the int extremes for x and z and is still accepted.
     */
    static final ChestKey K = new ChestKey("overworld", Integer.MIN_VALUE, -1, Integer.MAX_VALUE);

    @Test
    void slotBounds() {
        assertThrows(IllegalArgumentException.class, () -> new SlotAddress.Chest(K, -1));
        for (int bad : new int[] {-1, 36})
            assertThrows(IllegalArgumentException.class, () -> new SlotAddress.Player(bad));
        for (int bad : new int[] {-1, 131072})
            assertThrows(IllegalArgumentException.class, () -> new SlotAddress.View(bad));
        assertDoesNotThrow(() -> {
            // Player accepts 0 to 35 and View accepts 0 to 131071, while a chest slot of 1 << 20
            // is still accepted.
            new SlotAddress.Chest(K, 1 << 20);
            new SlotAddress.Player(0);
            new SlotAddress.Player(35);
            new SlotAddress.View(0);
            new SlotAddress.View(131071);
        });
    }

    @Test
    void chestKeyNeedsDimension() {
        assertThrows(NullPointerException.class, () -> new ChestKey(null, 0, 0, 0));
    }
}
