// Stand-in for Minecraft 26.2's ShulkerBoxMenu: 27 slots that refuse shulker boxes, then the 36 player slots.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.ShulkerBoxBlock;

public class ShulkerBoxMenu extends AbstractContainerMenu {

    public ShulkerBoxMenu(int containerId, Inventory inventory, Container container) {
        super(MenuType.SHULKER_BOX, containerId);
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                addSlot(new Slot(container, column + row * 9, 8 + column * 18, 18 + row * 18) {
                    @Override
                    public boolean mayPlace(ItemStack stack) {
                        return !(stack.getItem() instanceof BlockItem item && item.getBlock() instanceof ShulkerBoxBlock);
                    }
                });
            }
        }
        addPlayerSlots(inventory, 8, 84);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slot) {
        // Shift-click moves nothing in this stub; Minecraft moves the stack between the box and
        // the player slots.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }
}
