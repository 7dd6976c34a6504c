/*
 * Saves a cache into a temporary game directory and reloads it through a new PersistentCache for
 * the same world name. It checks that named item snapshots, empty slots, unscanned placeholders
 * and exclusions all survive. The second test corrupts the saved JSON, then replaces the storage
 * folder with a plain file, and expects neither the load nor the save to throw.
 */
package dev.telverix.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.telverix.core.ChestKey;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

class PersistentCacheTest {
    private static final ChestKey A = new ChestKey("w", 1, 64, 0);
    private static final ChestKey B = new ChestKey("w", 2, 64, 0);
    private static final ChestKey C = new ChestKey("w", 3, 64, 0);

    private static Minecraft client(Path dir) {
        Minecraft client = new Minecraft(dir.toFile());
        client.level = new ClientLevel();
        return client;
    }

    @Test
    void snapshotsPlaceholdersAndExclusionsSurviveARestart(@TempDir Path dir) {
        Minecraft client = client(dir);
        PersistentCache cache = new PersistentCache(client, "w");
        ItemStack lunch = new ItemStack(Items.BREAD, 5);
        lunch.set(DataComponents.CUSTOM_NAME, Component.literal("Lunch"));
        cache.put(A, List.of(lunch, ItemStack.EMPTY));
        // B is a placeholder: it comes back with checkedAt 0 and is left out of scannedCount.
        cache.putUnscanned(B, List.of(ItemStack.EMPTY));
        cache.put(C, List.of(new ItemStack(Items.OAK_LOG)));
        cache.setExcluded(Set.of(C), true);
        cache.save();

        PersistentCache loaded = new PersistentCache(client, "w");
        assertEquals("5 Lunch", loaded.get(A).stacks().get(0).toString());
        assertTrue(loaded.get(A).stacks().get(1).isEmpty());
        assertEquals(0L, loaded.get(B).checkedAt());
        // Only A counts here: B is unscanned, and C, being excluded, comes back with no snapshot.
        assertEquals(1, loaded.scannedCount(Set.of(A, B, C)));
        assertNull(loaded.get(C));
        // B was never excluded, yet the set of B and C still reads as excluded.
        assertTrue(loaded.isExcluded(Set.of(B, C)));
        loaded.clear(Set.of(A, C));
        assertNull(loaded.get(A));
        assertTrue(loaded.isExcluded(Set.of(C)));
        // Data is kept per world name, so another name sees none of it.
        assertNull(new PersistentCache(client, "other world").get(A));
    }

    @Test
    void unreadableOrUnwritableFileIsLoggedNotThrown(@TempDir Path dir) throws Exception {
        Minecraft client = client(dir);
        PersistentCache cache = new PersistentCache(client, "w");
        cache.put(A, List.of(new ItemStack(Items.BREAD)));
        cache.setExcluded(Set.of(C), true);
        cache.save();
        Path file = Files.list(dir.resolve("ez_storage")).findFirst().orElseThrow();
        // Renaming the excluded key makes the file fail to load as a whole: A's snapshot is lost
        // as well as C's exclusion.
        Files.writeString(file, Files.readString(file).replace("\"excluded\"", "\"broken\""));

        PersistentCache loaded = new PersistentCache(client, "w");
        assertNull(loaded.get(A));
        assertFalse(loaded.isExcluded(Set.of(C)));
        Files.delete(file);
        Files.delete(dir.resolve("ez_storage"));
        // An empty plain file now sits where the storage folder was, so this save cannot write;
        // the test only requires that it does not throw.
        Files.writeString(dir.resolve("ez_storage"), "");
        cache.put(B, List.of());
        cache.save();
    }
}
