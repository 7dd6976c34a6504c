// Stand-in for Minecraft 26.2's Player: inventory, the inventory menu and the open menu.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;

public class Player extends Entity {
    private final Inventory inventory = new Inventory(this);
    public final InventoryMenu inventoryMenu = new InventoryMenu(inventory, this);
    public AbstractContainerMenu containerMenu = inventoryMenu;

    public Inventory getInventory() {
        return inventory;
    }

    public ItemStack getMainHandItem() {
        return inventory.getSelectedItem();
    }

    public ItemStack getOffhandItem() {
        return inventory.getItem(Inventory.SLOT_OFFHAND);
    }

    public boolean isSecondaryUseActive() {
        return isShiftKeyDown();
    }

    /** Items dropped by the player leave the stand-in world. */
    public void drop(ItemStack stack) {
    }

    public void closeContainer() {
        containerMenu = inventoryMenu;
    }
}
