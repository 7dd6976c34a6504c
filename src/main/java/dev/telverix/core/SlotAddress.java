package dev.telverix.core;

/** Addressing for physical chest cells, player inventory slots and local view positions. */
public sealed interface SlotAddress permits SlotAddress.Chest, SlotAddress.Player, SlotAddress.View {
    /** Zero-based cell in a chest. */
    record Chest(ChestKey chest, int slot) implements SlotAddress {
        public Chest {
            // Only negative slots are rejected here; there is no upper bound.
            if (slot < 0) throw new IllegalArgumentException("negative chest slot");
        }
    }

    /** Player inventory index from 0 to 35. */
    record Player(int slot) implements SlotAddress {
        public Player {
            // The 36 slots are numbered 0 to 35.
            if (slot < 0 || slot >= 36) throw new IllegalArgumentException("invalid inventory slot");
        }
    }

    /** Local screen presentation index. */
    record View(int presentationIndex) implements SlotAddress {
        public View {
            // This is the same upper bound that TerminalModel.moveIntoUnbackedCell accepts for
            // positions.
            if (presentationIndex < 0 || presentationIndex >= 131072)
                throw new IllegalArgumentException("invalid local presentation index");
        }
    }
}
