/*
 * Moves items between the scanned terminal and the player's inventory by clicks, keys and drags,
 * then checks the real containers and inventory slots, not only the screen. Each test gets a fresh
 * game in its own directory, with the terminal opened and scanned before it runs, and quits after.
 * Game.cell and Game.slot turn grid cells and inventory indices into click positions.
 */
package dev.telverix;

import static dev.telverix.Game.cell;
import static dev.telverix.Game.inventory;
import static dev.telverix.Game.item;
import static dev.telverix.Game.slot;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TransferJobsTest {
    private Game game;

    @BeforeEach
    void scanned(@TempDir Path dir) throws Exception {
        game = new Game(dir);
        game.openTerminal();
        game.scan();
    }

    @AfterEach
    void quit() {
        game.close();
    }

    private String status() {
        // The 10 waits let a queued transfer finish before its result is read from the title
        // tooltip.
        return game.run("wait 10\nmove 110 15\nscreen");
    }

    private static void fill(Container container) {
        // Only empty slots are filled, at most the first 36, which covers the player's main
        // inventory and all of a 27-slot chest.
        for (int i = 0; i < 36 && i < container.getContainerSize(); i++) {
            if (container.getItem(i).isEmpty()) container.setItem(i, new ItemStack(Items.DIAMOND_PICKAXE));
        }
    }

    private static int cobblestone(int x, int y, int z) {
        Container container = Game.minecraft().level.getContainer(new BlockPos(x, y, z));
        int total = 0;
        for (int i = 0; i < container.getContainerSize(); i++) {
            if (container.getItem(i).getItem() == Items.COBBLESTONE) total += container.getItem(i).getCount();
        }
        return total;
    }

    @Test
    void shiftClickOnCellWithdrawsIntoHotbarEightFirst() {
        // Lunch in cell 0 comes from slot 1 of the chest at 0 64 2 and goes to hotbar slot 8
        // first.
        game.run("click " + cell(0) + " shift\nwait 10");
        assertEquals("Lunch", inventory(8).getHoverName().getString());
        assertEquals(5, inventory(8).getCount());
        assertTrue(item(0, 64, 2, 1).isEmpty());
        // With every main slot taken the withdrawal is refused, and the bread in slot 2 keeps its
        // 7.
        fill(Game.minecraft().player.getInventory());
        game.run("click " + cell(1) + " shift");
        assertTrue(status().contains("tooltip \"Inventory full: free a slot before withdrawing items\""));
        assertEquals(7, item(0, 64, 2, 2).getCount());
    }

    @Test
    void shiftClickOnInventoryDepositsWhereTheItemIsButNoShulkerIntoShulker() {
        game.run("click " + slot(20) + " shift\nwait 10");
        assertTrue(inventory(20).isEmpty());
        // The stack joins the same item already in slot 0 of the chest at -2 64 0.
        assertEquals(46, item(-2, 64, 0, 0).getCount());
        // Inventory slot 0 holds a shulker box: it goes to another container rather than into the
        // shulker box at 0 64 -2.
        game.run("click " + slot(0) + " shift\nwait 10");
        assertTrue(inventory(0).isEmpty());
        assertTrue(item(0, 64, -2, 1).isEmpty());
        assertEquals(Items.SHULKER_BOX, item(-2, 64, 0, 1).getItem());
        // With every container full and rescanned, the 3 items in slot 9 have nowhere to go.
        for (BlockPos pos : Game.minecraft().level.containers().keySet()) fill(Game.minecraft().level.getContainer(pos));
        game.scan();
        game.run("click " + slot(9) + " shift");
        assertTrue(status().contains("tooltip \"No room for this stack\""));
        assertEquals(3, inventory(9).getCount());
    }

    @Test
    void clickThenClickPicksUpAndPlaces() {
        game.run("click " + cell(0) + "\nclick " + slot(30) + "\nwait 10");
        assertEquals(5, inventory(30).getCount());
        assertTrue(item(0, 64, 2, 1).isEmpty());
        game.run("click " + slot(20) + "\nclick " + cell(3) + "\nwait 10");
        assertTrue(inventory(20).isEmpty());
        assertEquals(36, item(2, 64, 0, 0).getCount());
        // Clicking a picked-up cell again puts the stack back: no cursor remains and the bread is
        // still 7.
        game.run("click " + cell(1) + "\nwait 5\nclick " + cell(1) + "\nwait 5");
        assertTrue(!game.screen().contains("cursor") && item(0, 64, 2, 2).getCount() == 7);
        game.run("click " + cell(1) + "\nclick " + cell(9));
        String view = status();
        assertTrue(view.contains("tooltip \"Rearranged terminal view (not saved to storage)\""));
        // Cell 9 is drawn at 106 + 18 × 9 = 268; the swap changes only the view, so the chest
        // still holds 7 bread.
        assertTrue(view.contains("item \"Bread\" x7 at 268,27") && view.contains("\"Oak Log\" x64 at 124,27"));
        assertEquals(7, item(0, 64, 2, 2).getCount());
    }

    @Test
    void rightClickedCellPlacesHalfIntoAnotherContainersCell() {
        // Cell 10 is the shulker box's first empty slot; the bread is in the double chest.
        game.run("click " + cell(1) + " right\nclick " + cell(10) + "\nwait 20");
        // A right click picks up half of 7 rounded up, 4, leaving 3; the 4 land in the shulker
        // box.
        assertEquals(3, item(0, 64, 2, 2).getCount());
        assertEquals(4, item(0, 64, -2, 1).getCount());
    }

    @Test
    void numberKeySwapsWithHotbarAndQThrowsOne() {
        // Key 3 swaps the hovered cell with hotbar index 2.
        game.run("move " + cell(0) + "\nkey 3\nwait 10");
        assertEquals(5, inventory(2).getCount());
        assertTrue(item(0, 64, 2, 1).isEmpty());
        game.run("move " + cell(1) + "\nkey q\nwait 10");
        // Q throws one bread, so 7 becomes 6.
        assertEquals(6, item(0, 64, 2, 2).getCount());
    }

    @Test
    void draggingAHeldStackSplitsItLeftEvenlyRightOneEach() {
        game.run("click " + slot(1) + "\npress " + cell(12) + "\ndrag " + cell(13) + "\ndrag " + cell(14)
                + "\nrelease " + cell(14) + "\nwait 10");
        // A left drag over three cells shares the stack evenly; what cannot be shared stays in
        // slot 1.
        assertEquals(2, inventory(1).getCount());
        assertEquals(30, cobblestone(0, 64, -2));
        // A right drag splits a real cursor stack, here the one a double-click collected.
        game.run("click " + slot(20) + "\nwait 5\nclick " + slot(20) + " double\npress " + slot(30) + " right\ndrag "
                + slot(31) + "\ndrag " + slot(32) + "\nrelease " + slot(32) + " right\nwait 10");
        // A right drag puts one into each of slots 30, 31 and 32, so the cursor's 18 becomes 15.
        assertEquals(1, inventory(30).getCount());
        assertEquals(1, inventory(32).getCount());
        assertTrue(game.screen().contains("cursor \"Cobblestone\" x15"));
    }

    @Test
    void doubleClickCollectsMatchingInventoryStacks() {
        // The click marked double gathers the matching stacks: 48 from slots 1 and 20 together.
        game.run("click " + slot(20) + "\nwait 5\nclick " + slot(20) + " double");
        String collected = status();
        assertTrue(collected.contains("tooltip \"Collected matching items from player inventory\""));
        assertTrue(collected.contains("cursor \"Cobblestone\" x48"));
        assertTrue(inventory(1).isEmpty() && inventory(20).isEmpty());
    }
}
