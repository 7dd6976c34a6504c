// Stand-in for Minecraft 26.2's AbstractContainerMenu: a menu's slots, the cursor stack and the click rules.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final int containerId;
    public final List<Slot> slots = new ArrayList<>();
    private final MenuType<?> menuType;
    private ItemStack carried = ItemStack.EMPTY;
    private int quickcraftStatus;
    private int quickcraftType;
    private final Set<Slot> quickcraftSlots = new LinkedHashSet<>();

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        return menuType;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    /** The main inventory's three rows from (x, y), then the hotbar 58 pixels below them. */
    protected void addPlayerSlots(Inventory inventory, int x, int y) {
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                addSlot(new Slot(inventory, 9 + column + row * 9, x + column * 18, y + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) addSlot(new Slot(inventory, column, x + column * 18, y + 58));
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack stack) {
        carried = stack.isEmpty() ? ItemStack.EMPTY : stack;
    }

    /**
     * The state id is ignored here and in setItem, whereas the game keeps it as the menu's state
     * id.
     */
    public void initializeContents(int stateId, List<ItemStack> items, ItemStack carried) {
        for (int i = 0; i < items.size() && i < slots.size(); i++) getSlot(i).set(items.get(i).copy());
        setCarried(carried.copy());
    }

    public void setItem(int slot, int stateId, ItemStack stack) {
        getSlot(slot).set(stack.copy());
    }

    public abstract ItemStack quickMoveStack(Player player, int slot);

    public abstract boolean stillValid(Player player);

    /** A closed menu hands its cursor stack back to the inventory. */
    public void removed(Player player) {
        if (!carried.isEmpty() && !player.getInventory().add(carried)) player.drop(carried);
        carried = ItemStack.EMPTY;
    }

    public static int getQuickcraftMask(int header, int type) {
        return header & 3 | (type & 3) << 2;
    }

    public static int getQuickcraftHeader(int mask) {
        return mask & 3;
    }

    public static int getQuickcraftType(int mask) {
        return mask >> 2 & 3;
    }

    /** An empty slot, or one of the same item with room (all of it, when the size matters). */
    public static boolean canItemQuickReplace(Slot slot, ItemStack stack, boolean stackSizeMatters) {
        if (slot == null || !slot.hasItem()) return true;
        return ItemStack.isSameItemSameComponents(stack, slot.getItem())
                && slot.getItem().getCount() + (stackSizeMatters ? 0 : stack.getCount()) <= stack.getMaxStackSize();
    }

    public boolean canDragTo(Slot slot) {
        return true;
    }

    public void clicked(int slotId, int button, ContainerInput input, Player player) {
        if (input == ContainerInput.QUICK_CRAFT) {
            quickCraft(slotId, button);
            return;
        }
        quickcraftStatus = 0;
        quickcraftSlots.clear();
        switch (input) {
            case PICKUP -> pickup(slotId, button, player);
            case SWAP -> swap(slotId, button, player);
            case THROW -> {
                // The slot's mayPickup is not checked here, unlike the game, whose throw takes the
                // items through the same checks as a pickup.
                if (slotId >= 0 && carried.isEmpty()) player.drop(getSlot(slotId).remove(button == 0 ? 1 : Integer.MAX_VALUE));
            }
            case PICKUP_ALL -> pickupAll(slotId, player);
            default -> {
                // QUICK_MOVE and CLONE do nothing in the stand-in.
            }
        }
    }

    /** Left takes all or places all; right takes half rounded up or places one. */
    private void pickup(int slotId, int button, Player player) {
        if (slotId == -999) {
            if (!carried.isEmpty()) player.drop(button == 0 ? carried : carried.split(1));
            if (button == 0) carried = ItemStack.EMPTY;
            setCarried(carried);
            return;
        }
        if (slotId < 0) return;
        Slot slot = getSlot(slotId);
        ItemStack item = slot.getItem();
        if (carried.isEmpty()) {
            if (!item.isEmpty() && slot.mayPickup(player)) {
                setCarried(slot.remove(button == 0 ? item.getCount() : (item.getCount() + 1) / 2));
            }
        } else if (slot.mayPlace(carried)) {
            if (item.isEmpty()) {
                slot.set(carried.split(Math.min(button == 0 ? carried.getCount() : 1, slot.getMaxStackSize(carried))));
            } else if (ItemStack.isSameItemSameComponents(item, carried)) {
                int moved = Math.min(button == 0 ? carried.getCount() : 1, slot.getMaxStackSize(carried) - item.getCount());
                if (moved > 0) {
                    item.grow(moved);
                    carried.shrink(moved);
                }
            } else if (carried.getCount() <= slot.getMaxStackSize(carried)) {
                slot.set(carried);
                carried = item;
            }
            setCarried(carried);
        }
    }

    private void swap(int slotId, int button, Player player) {
        if (slotId < 0 || button < 0 || button > 8 && button != Inventory.SLOT_OFFHAND) return;
        Inventory inventory = player.getInventory();
        Slot slot = getSlot(slotId);
        ItemStack held = inventory.getItem(button);
        ItemStack item = slot.getItem();
        if (held.isEmpty() && item.isEmpty() || !held.isEmpty() && !slot.mayPlace(held)) return;
        // A held stack over the slot's limit cancels the swap here, whereas the game puts as much
        // as fits into the slot.
        if (held.getCount() > slot.getMaxStackSize(held)) return;
        inventory.setItem(button, item);
        slot.set(held);
    }

    /** Gathers matching stacks onto the cursor: partial stacks first, then full ones. */
    private void pickupAll(int slotId, Player player) {
        if (slotId < 0 || carried.isEmpty()) return;
        Slot clicked = getSlot(slotId);
        if (clicked.hasItem() && clicked.mayPickup(player)) return;
        // Slots are always scanned from the first here; the game scans from the last when the
        // button is 1.
        for (int pass = 0; pass < 2; pass++) {
            for (Slot slot : slots) {
                if (carried.getCount() >= carried.getMaxStackSize()) return;
                ItemStack item = slot.getItem();
                if (item.isEmpty() || !ItemStack.isSameItemSameComponents(item, carried) || !slot.mayPickup(player)
                        || pass == 0 && item.getCount() >= item.getMaxStackSize()) continue;
                carried.grow(slot.remove(carried.getMaxStackSize() - carried.getCount()).getCount());
            }
        }
    }

    /** Start (header 0), add slots (1), end (2): type 0 splits evenly, type 1 places one each. */
    private void quickCraft(int slotId, int button) {
        int header = getQuickcraftHeader(button);
        if (header == 0) {
            quickcraftStatus = carried.isEmpty() ? 0 : 1;
            quickcraftType = getQuickcraftType(button);
            quickcraftSlots.clear();
        } else if (header == 1 && quickcraftStatus == 1) {
            Slot slot = slotId >= 0 && slotId < slots.size() ? getSlot(slotId) : null;
            if (slot != null && canItemQuickReplace(slot, carried, true) && slot.mayPlace(carried)
                    && carried.getCount() > quickcraftSlots.size() && canDragTo(slot)) {
                quickcraftSlots.add(slot);
            }
        } else if (header == 2 && quickcraftStatus == 1 && !quickcraftSlots.isEmpty()) {
            // Any type other than 0 places one per slot here; in the game type 2 fills each slot
            // to a full stack and is allowed only in creative mode.
            int each = quickcraftType == 0 ? carried.getCount() / quickcraftSlots.size() : 1;
            for (Slot slot : quickcraftSlots) {
                ItemStack item = slot.getItem();
                int placed = Math.min(each, slot.getMaxStackSize(carried) - item.getCount());
                if (placed <= 0) continue;
                if (item.isEmpty()) slot.set(carried.split(placed));
                else item.grow(carried.split(placed).getCount());
            }
            setCarried(carried);
            quickcraftStatus = 0;
            quickcraftSlots.clear();
        } else {
            quickcraftStatus = 0;
            quickcraftSlots.clear();
        }
    }
}
