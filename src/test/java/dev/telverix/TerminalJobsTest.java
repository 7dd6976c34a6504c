/*
 * Drives the game through Game's typed commands and checks what the terminal prints: widgets,
 * tooltips, item positions, the scroller, and the cache file saved in the test's directory. Each
 * test starts its own game in a fresh directory, so no cache exists at first. In the top row, grid
 * items print at x = 106 + 18 times the column, so 106,27 is cell 0 and 124,27 cell 1.
 */
package dev.telverix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TerminalJobsTest {
    @TempDir
    Path dir;

    /**
     * Hovering 110 15 shows the title's tooltip, which carries the latest status text.
     */
    private static String status(Game game) {
        return game.run("move 110 15\nscreen");
    }

    /**
     * One world key gives one file, so the first file listed is the cache.
     */
    private String saved() throws Exception {
        try (var files = Files.list(dir.resolve("ez_storage"))) {
            return Files.readString(files.findFirst().orElseThrow());
        }
    }

    /**
     * Limit -1 keeps trailing empty parts, so a match at the very end still counts: "a;b;" split
     * on ";" gives 3 parts, that is 2 matches. part is read as a regular expression.
     */
    private static int count(String text, String part) {
        return text.split(part, -1).length - 1;
    }

    @Test
    void inventoryIconFollowsTheScreenAndOpensTheTerminal() throws Exception {
        try (Game game = new Game(dir)) {
            assertTrue(game.run("inventory\nscreen").contains("widget \"Terminal\" at 266,94 size 20x18"));
            Game.minecraft().gui.screen().resize(501, 300);
            // The icon moves with the screen size; 307 130 lies inside its 20 by 18 box at
            // 303,124.
            assertTrue(game.screen().contains("widget \"Terminal\" at 303,124"));
            String terminal = game.run("click 307 130\nscreen");
            assertTrue(terminal.startsWith("Screen TerminalScreen"));
            // All 72 grid cells and 36 inventory slots print an item line.
            assertEquals(72 + 36, count(terminal, "\nitem "));
        }
    }

    @Test
    void terminalListsReachableStorageWithPlaceholdersThenSavedSnapshots() throws Exception {
        try (Game game = new Game(dir)) {
            game.openTerminal();
            String before = game.run("scroll 200 60 -1\nmove 110 15\nscreen");
            assertTrue(before.contains("tooltip \"Cache to read nearby storage\""));
            // The title is drawn red before any read; a running scan turns it green.
            assertTrue(before.contains("text \"Terminal\" at 106,15 #ffff5555"));
            // 27 + 54 + 27 + 27 placeholder cells make 12 rows: one row down puts the thumb 93 / 6 lower.
            assertTrue(before.contains("scroller from 321,42"), before);
            game.scan();
            game.run("key escape");
            game.openTerminal();
            String after = status(game);
            // The terminal is reopened in the same game, so the count comes from the cache kept in
            // memory.
            assertTrue(after.contains("tooltip \"Cached 4 containers\""), after);
            assertTrue(after.contains("item \"Lunch\" x5 at 106,27"));
            assertEquals(1, count(after, "\"Iron Ingot\" x12"));
            assertFalse(after.contains("\"Ender Pearl\" x8"));
        }
    }

    @Test
    void scanReadsAndSavesStorageAndFlagsChangedContainers() throws Exception {
        try (Game game = new Game(dir)) {
            game.openTerminal();
            // One tick after the scan button at 298 19 is clicked, the title is already green.
            assertTrue(game.run("click 298 19\nwait 1\nscreen").contains("text \"Terminal\" at 106,15 #ff55ff55"));
            game.run("wait 20");
            String read = status(game);
            assertTrue(read.contains("tooltip \"Read 4/4 nearby storage\""), read);
            assertTrue(read.contains("item \"Lunch\" x5 at 106,27"));
            String file = saved();
            // All four containers were read, so none is saved as a placeholder with checkedAt 0;
            // the match relies on the pretty-printed spacing.
            assertEquals(4, count(file, "\"checkedAt\""));
            assertTrue(file.contains("Lunch") && !file.contains("\"checkedAt\": 0"));
            // Changing a container behind the cache makes the next scan find one difference.
            Game.minecraft().level.getContainer(new BlockPos(-2, 64, 0)).setItem(1, new ItemStack(Items.BREAD, 3));
            game.scan();
            String changed = game.run("move 155 15\nscreen");
            assertTrue(changed.contains("text \"!\" at 150,15"), changed);
            assertTrue(changed.contains("tooltip \"1 cached containers changed. Scan again.\""));
        }
    }

    @Test
    void searchFiltersTheGridIgnoringCase() throws Exception {
        try (Game game = new Game(dir)) {
            game.openTerminal();
            // Typed while the scan opens containers: the terminal stays up, so the box keeps its focus.
            String found = game.run("click 298 19\nclick 200 19\ntype iRoN\nwait 30\nscreen");
            // The search is typed in mixed case, and the matches fill the grid from cell 0.
            assertTrue(found.contains("item \"Iron Ingot\" x16 at 106,27"), found);
            assertTrue(found.contains("item \"Iron Ingot\" x12 at 124,27"));
            assertFalse(found.contains("\"Lunch\"") || found.contains("\"Cobblestone\" x30"));
        }
    }

    @Test
    void wheelAndScrollbarMoveTheRows() throws Exception {
        try (Game game = new Game(dir)) {
            game.openTerminal();
            game.scan();
            String down = game.run("scroll 200 60 -1\nscreen");
            // The thumb's top at 42 is 27 plus one row of 15.5, rounded down.
            assertTrue(down.contains("scroller from 321,42") && !down.contains("\"Lunch\""));
            String top = game.run("scroll 200 60 1\nscroll 200 60 1\nscreen");
            assertTrue(top.contains("scroller from 321,27") && top.contains("\"Lunch\" x5 at 106,27"));
            // Dragging the thumb 51 pixels down sets it at 73, about three rows of 15.5 below 27.
            String dragged = game.run("press 324 30\ndrag 324 81\nrelease 324 81\nscreen");
            assertTrue(dragged.contains("scroller from 321,73") && !dragged.contains("\"Lunch\""), dragged);
            // The end of the track is 27 + 93 = 120; dragging past it and then scrolling down
            // leave the thumb there.
            String bottom = game.run("press 324 81\ndrag 324 200\nrelease 324 200\nscroll 200 60 -1\nscreen");
            assertTrue(bottom.contains("scroller from 321,120"));
        }
    }

    @Test
    void combineStacksMergesCachedPartialStacks() throws Exception {
        try (Game game = new Game(dir)) {
            game.openTerminal();
            game.scan();
            // 280 19 is the combine button.
            game.run("click 280 19\nwait 30");
            assertTrue(status(game).contains("tooltip \"Stacked 3 groups\""));
            assertEquals(60, Game.item(-2, 64, 0, 0).getCount());
            // These partial stacks in the chest at 2 64 0 were merged into others, so their slots
            // are now empty.
            assertTrue(Game.item(2, 64, 0, 0).isEmpty() && Game.item(2, 64, 0, 5).isEmpty());
            assertEquals(28, Game.item(0, 64, -2, 0).getCount());
            // A right click on the same button answers from the saved stacks alone.
            game.run("click 280 19 right");
            assertTrue(status(game).contains("Saved stacks are already consolidated (no chest scan needed)"));
        }
    }

    @Test
    void clearDropsSnapshotsButNotWhileScanning() throws Exception {
        try (Game game = new Game(dir)) {
            game.openTerminal();
            game.scan();
            // 316 19 is the clear button.
            game.run("click 316 19");
            String cleared = status(game);
            assertTrue(cleared.contains("tooltip \"Nearby cache cleared; Cache to read nearby storage\""));
            // Clearing also rewrites the file, so Lunch is gone from both the screen and the save.
            assertFalse(cleared.contains("\"Lunch\"") || saved().contains("Lunch"));
            // A block on the double chest keeps the scan waiting for it until the open times out.
            Game.minecraft().level.setBlock(new BlockPos(0, 65, 2), Blocks.STONE.defaultBlockState());
            // The clear click comes 10 waits into the blocked scan and is refused.
            game.run("click 298 19\nwait 10\nclick 316 19");
            String busy = status(game);
            assertTrue(busy.contains("tooltip \"Wait for current operation\""), busy);
            assertTrue(busy.contains("\"Iron Ingot\" x16"));
            // After 10 + 135 = 145 waits the blocked double chest is given up, so 3 of 4 are read.
            assertTrue(game.run("wait 135\nmove 110 15\nscreen").contains("tooltip \"Read 3/4 nearby storage (1 skipped)\""));
        }
    }
}
