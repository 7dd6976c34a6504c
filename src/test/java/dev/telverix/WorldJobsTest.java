/*
 * Covers what happens around the terminal: chests opened by hand, the exclude lock on a chest
 * screen, the cache across restarts, the server's tick rate, closing the terminal, and server
 * packets that arrive unasked. Tests that restart open a second Game on the same directory, so it
 * loads the file the first one saved. Game.receive hands a packet to the client's handler at once.
 */
package dev.telverix;

import static dev.telverix.Game.receive;
import static dev.telverix.Game.stoneOnChest;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundContainerClosePacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundTickingStatePacket;
import net.minecraft.world.inventory.MenuType;

class WorldJobsTest {

    /** The terminal's title tooltip and grid, as the player sees them. */
    private static String status(Game game) {
        return game.run("move 110 15\nscreen");
    }

    /**
     * An open-screen packet for a 9 by 3 chest menu over the container at 2 64 0, so a test can
     * send menus the client never asked for.
     */
    private static ClientboundOpenScreenPacket chestMenu(int id) {
        return new ClientboundOpenScreenPacket(id, MenuType.GENERIC_9x3, Component.literal("Chest"),
                Game.minecraft().level.getContainer(new BlockPos(2, 64, 0)));
    }

    @Test // job 14
    void handOpenedChestIsCopiedIntoTheCache(@TempDir Path dir) throws Exception {
        try (Game game = new Game(dir)) {
            // Opening a chest by hand and closing it stores its items without any scan.
            game.run("use 2 64 0\nkey escape");
            game.openTerminal();
            String seen = status(game);
            assertTrue(seen.contains("tooltip \"Cached 1 container\""), seen);
            // 142,27 is cell 2 of the grid.
            assertTrue(seen.contains("item \"Diamond Pickaxe\" x1 at 142,27"), seen);
        }
    }

    @Test // job 15
    void lockExcludesBothHalvesAndIsSaved(@TempDir Path dir) throws Exception {
        try (Game game = new Game(dir)) {
            // The lock button sits at 283,12 on the chest screen, and 289 18 is inside it.
            assertTrue(game.run("use 0 64 2\nscreen").contains("widget \"Exclude from Terminal\" at 283,12 size 12x12 unlocked"));
            assertTrue(game.run("click 289 18\nscreen").contains("size 12x12 locked"));
            game.run("key escape");
            game.openTerminal();
            String seen = game.screen();
            // Neither half's items are listed.
            assertFalse(seen.contains("\"Oak Log\" x64") || seen.contains("\"Iron Ingot\" x12"), seen);
        }
        try (Game game = new Game(dir)) {
            // The second game loads the saved lock, and the other half shows as locked too.
            assertTrue(game.run("use 1 64 2\nscreen").contains("size 12x12 locked"));
            assertTrue(game.run("click 289 18\nscreen").contains("size 12x12 unlocked"));
            game.run("key escape");
            game.openTerminal();
            String seen = game.screen();
            assertTrue(seen.contains("\"Oak Log\" x64") && seen.contains("\"Iron Ingot\" x12"), seen);
        }
    }

    @Test // job 16
    void cacheReloadsForTheSameWorld(@TempDir Path dir) throws Exception {
        try (Game game = new Game(dir)) {
            game.openTerminal();
            game.scan();
        }
        // The same world key gives the same file name, so the scan saved by the first game is read
        // back.
        try (Game game = new Game(dir)) {
            game.openTerminal();
            String seen = status(game);
            assertTrue(seen.contains("tooltip \"Cached 4 containers\""), seen);
            assertTrue(seen.contains("item \"Lunch\" x5 at 106,27"), seen);
        }
    }

    @Test // job 17
    void leavingSnapshotsTheOpenChest(@TempDir Path dir) throws Exception {
        try (Game game = new Game(dir)) {
            // The game quits with the chest still open after the clicks, and the next game finds
            // that chest cached.
            game.run("use 2 64 0\nclick 141 62\nclick 159 128");
        }
        try (Game game = new Game(dir)) {
            game.openTerminal();
            String seen = status(game);
            assertTrue(seen.contains("tooltip \"Cached 1 container\""), seen);
            assertTrue(seen.contains("item \"Cobblestone\" x10 at 106,27"), seen);
        }
    }

    @Test // job 18
    void scanOpensAtMostOneContainerPerServerTick(@TempDir Path dir) throws Exception {
        try (Game game = new Game(dir)) {
            // At 5 server ticks a second, each server tick spans four client ticks at the usual
            // 20, so four opens need about 16 client ticks: not done after 6, done after 20.
            receive(new ClientboundTickingStatePacket(5, false));
            game.openTerminal();
            assertFalse(game.run("click 298 19\nwait 6\nmove 110 15\nscreen").contains("Read 4/4"));
            assertTrue(game.run("wait 14\nscreen").contains("tooltip \"Read 4/4 nearby storage\""));
        }
    }

    @Test // job 19
    void closingTheTerminalEndsTheSessionAndClosesTheContainer(@TempDir Path dir) throws Exception {
        try (Game game = new Game(dir)) {
            game.openTerminal();
            // Replacing the terminal ends the session within a tick and writes the cache file.
            Game.minecraft().gui.setScreen(new InventoryScreen(Game.minecraft().player));
            game.run("wait 1");
            assertNull(TelveRix.session());
            assertEquals(1, Files.list(dir.resolve("ez_storage")).count());
            game.openTerminal();
            // Key e closes the terminal right after a scan; two ticks later no screen is open and
            // the container menu is the inventory's again.
            game.run("click 298 19\nwait 30\nkey e");
            assertNull(TelveRix.session());
            String seen = game.run("wait 2\nscreen");
            assertTrue(seen.startsWith("No screen"), seen);
            assertSame(Game.minecraft().player.inventoryMenu, Game.minecraft().player.containerMenu);
        }
    }

    @Test // job 20
    void serverInterruptionsAreSurvived(@TempDir Path dir) throws Exception {
        try (Game game = new Game(dir)) {
            game.run("use 2 64 0\nkey escape");
            stoneOnChest(true);
            game.openTerminal();
            // An open the session never asked for leaves the terminal up and the player's menu
            // unchanged.
            receive(chestMenu(50));
            assertTrue(game.screen().startsWith("Screen TerminalScreen"));
            assertSame(Game.minecraft().player.inventoryMenu, Game.minecraft().player.containerMenu);
            // Cell 2 holds the pickaxe cached by the hand-open; the withdrawal waits on the
            // blocked chest.
            game.run("click " + Game.cell(2) + " shift");
            receive(chestMenu(51));
            // The server opening and then closing a menu makes the session retry its pending
            // action.
            receive(new ClientboundContainerClosePacket(51));
            assertTrue(status(game).contains("tooltip \"Server closed storage; retrying 1 pending action(s)\""));
            stoneOnChest(false);
            game.run("wait 22");
            // With the chest free again, the retry puts the pickaxe in hotbar slot 8.
            assertEquals("1 Diamond Pickaxe", Game.inventory(8).toString());
            stoneOnChest(true);
            // With the chest blocked, the scan waits out its open and skips that chest.
            game.run("click 298 19\nwait 150");
            assertTrue(status(game).contains("tooltip \"Read 3/4 nearby storage (1 skipped)\""));
        }
    }
}
