/*
 * Drives a simulated game with text commands and checks the session status line after each step.
 * One test covers the storage buttons refusing while an item is held or an operation is running.
 * The other covers a transfer queue that pauses while the cursor is occupied and resumes with a
 * retry once the cursor is cleared.
 */
package dev.telverix.client;

import static dev.telverix.Game.receive;
import static dev.telverix.Game.stoneOnChest;
import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.telverix.Game;
import dev.telverix.TelveRix;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

class SessionRulesTest {
    private Game game;

    private String after(String commands) {
        game.run(commands);
        return TelveRix.session().status();
    }

    /**
     * A set-slot packet with container -1 and slot -1 sets the item carried on the cursor.
     */
    private static void cursor(ItemStack stack) {
        receive(new ClientboundContainerSetSlotPacket(-1, 0, -1, stack));
    }

    private void start(Path dir) throws Exception {
        game = new Game(dir);
    }

    @AfterEach
    void quit() {
        game.close();
    }

    @Test
    void storageButtonsRefuseWhileHoldingOrBusy(@TempDir Path dir) throws Exception {
        start(dir);
        after("inventory\nclick 270 100");
        cursor(new ItemStack(Items.BREAD));
        // The click at (298, 19) gets the caching refusal, and the click at (280, 19) below gets
        // the stacking one.
        assertEquals("Put away the held item before caching", after("click 298 19"));
        cursor(ItemStack.EMPTY);
        stoneOnChest(true);
        // With stoneOnChest(true), the operation started here is still running six ticks later, so
        // both buttons refuse.
        after("click 298 19\nwait 6");
        assertEquals("Finish current storage operation before stacking", after("click 280 19"));
        assertEquals("Wait for the current storage operation", after("click 298 19"));
    }

    @Test
    void pausedQueueResumesOnceTheCursorIsEmpty(@TempDir Path dir) throws Exception {
        start(dir);
        game.run("use 2 64 0\nkey escape");
        stoneOnChest(true);
        after("inventory\nclick 270 100\nclick 150 35 shift");
        receive(new ClientboundOpenScreenPacket(77, MenuType.GENERIC_9x3, Component.literal("Chest"),
                Game.minecraft().level.getContainer(new BlockPos(2, 64, 0))));
        cursor(new ItemStack(Items.BREAD));
        // After 122 ticks with bread on the cursor, the queue reports itself paused.
        assertEquals("Queue paused: real cursor is occupied; check items before resuming", after("wait 122"));
        assertEquals("Storage queue paused; clear the cursor or resync before adding transfers", after("click 249 191"));
        cursor(ItemStack.EMPTY);
        stoneOnChest(false);
        // Once the cursor is empty, the same click resumes the queue at retry 1 of 3 for its one
        // pending transfer.
        assertEquals("Storage did not respond; retry 1/3 (1 pending)", after("click 249 191"));
        after("wait 22");
        // 22 ticks later, a diamond pickaxe sits in inventory slot 8.
        assertEquals("1 Diamond Pickaxe", Game.inventory(8).toString());
    }
}
