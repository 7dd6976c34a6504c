package dev.telverix.client;

import dev.telverix.core.SlotAddress;
import dev.telverix.core.TerminalModel;

import java.util.List;
import java.util.Map;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * The terminal screen's local menu: the 12 by 6 grid, then the player's 36 inventory slots. It is
 * never the player's container menu and never reaches the server; its slots show copies.
 */
public final class TerminalMenu extends AbstractContainerMenu {

    private static final int GRID = 72;
    /** No server menu has this id. */
    private static final int LOCAL_ID = -1;

    private final Inventory inventory;
    private final SimpleContainer shown = new SimpleContainer(GRID + 36);
    private List<TerminalModel.DisplaySlot<ItemStack>> visible = List.of();
    private int scrollRow;
    private Map<SlotAddress, ItemStack> preview = Map.of();
    private SlotAddress heldSource;
    private ItemStack heldRemainder = ItemStack.EMPTY;

    public TerminalMenu(Inventory inventory) {
        super(null, LOCAL_ID);
        this.inventory = inventory;
        for (int i = 0; i < GRID; i++) addSlot(new Slot(shown, i, 8 + 18 * (i % 12), 18 + 18 * (i / 12)));
        // The 176-wide inventory centred in the 230-wide image: main rows, then the hotbar.
        for (int i = 9; i < 36; i++) addSlot(new Slot(shown, GRID + i, 35 + 18 * (i % 9), 138 + 18 * (i / 9 - 1)));
        for (int i = 0; i < 9; i++) addSlot(new Slot(shown, GRID + i, 35 + 18 * i, 196));
    }

    public void setVisible(List<TerminalModel.DisplaySlot<ItemStack>> visible, int scrollRow) {
        this.visible = visible;
        this.scrollRow = scrollRow;
        update();
    }

    public void setOptimistic(Map<SlotAddress, ItemStack> preview) {
        this.preview = preview;
        update();
    }

    public void setVirtualHeldSource(SlotAddress source, ItemStack remainder) {
        this.heldSource = source;
        this.heldRemainder = remainder;
        update();
    }

    /** A grid cell with a chest slot behind it, else its view position; a player slot's inventory index. */
    public SlotAddress at(int slotIndex) {
        if (slotIndex >= GRID) return new SlotAddress.Player(getSlot(slotIndex).getContainerSlot() - GRID);
        if (slotIndex < visible.size() && visible.get(slotIndex).address() != null) return visible.get(slotIndex).address();
        return new SlotAddress.View(scrollRow * 12 + slotIndex);
    }

    private void update() {
        for (Slot slot : slots) {
            int index = slot.getContainerSlot();
            ItemStack stack;
            if (index >= GRID) stack = inventory.getItem(index - GRID);
            else if (index < visible.size() && visible.get(index).address() != null) stack = visible.get(index).stack().value();
            else stack = ItemStack.EMPTY;
            SlotAddress address = at(slot.index);
            if (preview.containsKey(address)) stack = preview.get(address);
            if (address.equals(heldSource)) stack = heldRemainder;
            shown.setItem(index, stack.copy());
        }
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slot) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }
}
