// Stand-in for Minecraft 26.2's Inventory: hotbar 0-8, main 9-35, armour 36-39, offhand 40.
package net.minecraft.world.entity.player;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

public class Inventory extends SimpleContainer {
    public static final int INVENTORY_SIZE = 36;
    public static final int SLOT_OFFHAND = 40;

    public final Player player;
    private int selected;

    public Inventory(Player player) {
        super(41);
        this.player = player;
    }

    public int getSelectedSlot() {
        return selected;
    }

    public void setSelectedSlot(int slot) {
        selected = slot;
    }

    public ItemStack getSelectedItem() {
        return getItem(selected);
    }

    /** Merges into matching stacks of the 36 slots, then fills empty ones; false when some is left. */
    public boolean add(ItemStack stack) {
        // Slots are tried from 0, while the game merges into the selected slot and offhand first
        // and returns false for an empty stack.
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int i = 0; i < INVENTORY_SIZE && !stack.isEmpty(); i++) {
                ItemStack existing = getItem(i);
                if (pass == 0 ? existing.isEmpty() || !ItemStack.isSameItemSameComponents(existing, stack) : !existing.isEmpty()) continue;
                int room = Math.min(getMaxStackSize(), stack.getMaxStackSize()) - existing.getCount();
                if (room <= 0) continue;
                ItemStack moved = stack.split(room);
                if (existing.isEmpty()) setItem(i, moved);
                else existing.grow(moved.getCount());
            }
        }
        return stack.isEmpty();
    }
}
