package dev.telverix;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SmokeTest {
    @Test
    void scanReadsTheFourContainersInReach(@TempDir Path dir) throws Exception {
        try (Game game = new Game(dir)) {
            game.openTerminal();
            game.scan();
            assertTrue(game.run("move 110 15\nscreen").contains("Read 4/4 nearby storage"));
            assertTrue(game.screen().contains("item \"Lunch\" x5 at 106,27"));
            assertTrue(game.run("move " + Game.slot(20) + "\nscreen").contains("item \"Cobblestone\" x16 at 169,165"));
        }
    }
}
