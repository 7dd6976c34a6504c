/*
 * Holds, for one world key, the last known items of each container and a set of containers the
 * player has excluded, both keyed by ChestKey, and mirrors them in one JSON file. The constructor
 * picks the file from a hash of the key and loads it at once. put, putUnscanned, clear and
 * setExcluded change the maps in memory and mark the cache changed; save writes the whole state
 * back only when it is marked. Stacks are written and read with a codec context taken from the
 * level's registries when the cache is made, so a level must be loaded then.
 */
package dev.telverix.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;

import dev.telverix.core.ChestKey;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The saved container snapshots and exclusions of one world key, in one JSON file under
 * ez_storage/ in the game directory.
 */
public final class PersistentCache {

    private static final Logger LOG = LoggerFactory.getLogger("EZ Storage");
    /**
     * Pretty printing also fixes the spacing of the output, such as "checkedAt": 0 with a space
     * after the colon.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** checkedAt is the read time in milliseconds, or 0 for a placeholder that was never read. */
    public record Cached(List<ItemStack> stacks, long checkedAt) {}

    private final Path file;
    private final String world;
    /** Taken when the cache is made, because save() also runs while the world is being left. */
    private final DynamicOps<JsonElement> ops;
    /**
     * Insertion order decides the order of containers in the file; putting a key again replaces
     * its value but keeps its place.
     */
    private final Map<ChestKey, Cached> snapshots = new LinkedHashMap<>();
    private final Set<ChestKey> excluded = new LinkedHashSet<>();
    /**
     * Set by changes and cleared only after a successful write, so a failed save is tried again by
     * the next call.
     */
    private boolean changed;

    public PersistentCache(Minecraft client, String world) {
        this.world = world;
        this.file = client.gameDirectory.toPath().resolve("ez_storage").resolve(fileName(world));
        // Reads client.level, so the cache can only be made while a level is loaded.
        this.ops = client.level.registryAccess().createSerializationContext(JsonOps.INSTANCE);
        load();
    }

    /** The first 16 bytes of the key's SHA-256 in hex: stable and safe in any file system. */
    private static String fileName(String world) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(world.getBytes(StandardCharsets.UTF_8));
            // The digest has 32 bytes; 16 of them give 32 hex digits, so each name is 37
            // characters long with the suffix.
            return HexFormat.of().formatHex(hash, 0, 16) + ".json";
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public Cached get(ChestKey key) {
        // Null for a key never stored, or one since cleared or excluded.
        return snapshots.get(key);
    }

    public void put(ChestKey key, List<ItemStack> stacks) {
        // Copies the stacks, so later changes to the live container do not alter the snapshot.
        snapshots.put(key, new Cached(copies(stacks), System.currentTimeMillis()));
        changed = true;
    }

    public void putUnscanned(ChestKey key, List<ItemStack> stacks) {
        // Keeps the items but marks them as never read, so scannedCount skips the entry.
        snapshots.put(key, new Cached(copies(stacks), 0L));
        changed = true;
    }

    private static List<ItemStack> copies(List<ItemStack> stacks) {
        return stacks.stream().map(ItemStack::copy).toList();
    }

    public int scannedCount(Set<ChestKey> keys) {
        // A key with no entry or with a placeholder is not counted: for keys {a, b} where only a
        // was read, the result is 1.
        return (int) keys.stream().map(snapshots::get).filter(cached -> cached != null && cached.checkedAt() != 0L).count();
    }

    /** Exclusions stay. */
    public void clear(Set<ChestKey> keys) {
        // removeAll reports whether any key was present, and |= keeps an earlier true, so clearing
        // unknown keys marks nothing new.
        changed |= snapshots.keySet().removeAll(keys);
    }

    /** Either half of a double chest counts. */
    public boolean isExcluded(Set<ChestKey> keys) {
        return keys.stream().anyMatch(excluded::contains);
    }

    public void setExcluded(Set<ChestKey> keys, boolean exclude) {
        if (exclude) {
            excluded.addAll(keys);
            // An excluded container loses its snapshot; including it again does not bring the
            // snapshot back.
            snapshots.keySet().removeAll(keys);
        } else {
            excluded.removeAll(keys);
        }
        changed = true;
    }

    public void save() {
        if (!changed) return;
        JsonObject root = new JsonObject();
        root.addProperty("world", world);
        JsonArray containers = new JsonArray();
        snapshots.forEach((key, cached) -> {
            JsonObject entry = keyJson(key);
            entry.addProperty("checkedAt", cached.checkedAt());
            JsonArray stacks = new JsonArray();
            // OPTIONAL_CODEC also encodes empty stacks, so each stack keeps its slot position in
            // the list.
            for (ItemStack stack : cached.stacks()) stacks.add(ItemStack.OPTIONAL_CODEC.encodeStart(ops, stack).getOrThrow());
            entry.add("stacks", stacks);
            containers.add(entry);
        });
        root.add("containers", containers);
        JsonArray exclusions = new JsonArray();
        excluded.forEach(key -> exclusions.add(keyJson(key)));
        root.add("excluded", exclusions);
        try {
            // The directory may not exist before the first save; writeString then replaces the
            // whole file.
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(root));
            changed = false;
        } catch (IOException e) {
            LOG.warn("Could not save the storage cache {}", file, e);
        }
    }

    private static JsonObject keyJson(ChestKey key) {
        JsonObject json = new JsonObject();
        json.addProperty("dimension", key.dimension());
        json.addProperty("x", key.x());
        json.addProperty("y", key.y());
        json.addProperty("z", key.z());
        return json;
    }

    private static ChestKey key(JsonObject json) {
        // A missing field makes get return null and throws, which load turns into an empty cache.
        return new ChestKey(json.get("dimension").getAsString(),
                json.get("x").getAsInt(), json.get("y").getAsInt(), json.get("z").getAsInt());
    }

    /** No file gives an empty cache; so does one that cannot be read, which is logged. */
    private void load() {
        if (!Files.exists(file)) return;
        try {
            // Gson returns null for an empty file, and the next line then throws into the same
            // catch.
            JsonObject root = GSON.fromJson(Files.readString(file), JsonObject.class);
            for (JsonElement element : root.getAsJsonArray("containers")) {
                JsonObject entry = element.getAsJsonObject();
                // Stacks are parsed with the same registry context they were written with; one bad
                // stack fails the whole file.
                List<ItemStack> stacks = entry.getAsJsonArray("stacks").asList().stream()
                        .map(stack -> ItemStack.OPTIONAL_CODEC.parse(ops, stack).getOrThrow())
                        .toList();
                snapshots.put(key(entry), new Cached(stacks, entry.get("checkedAt").getAsLong()));
            }
            for (JsonElement element : root.getAsJsonArray("excluded")) excluded.add(key(element.getAsJsonObject()));
        } catch (IOException | RuntimeException e) {
            LOG.warn("Could not read the storage cache {}; starting empty", file, e);
            // Both are cleared so a file failing halfway leaves no partial state; changed stays
            // false, so the file is not rewritten until something changes.
            snapshots.clear();
            excluded.clear();
        }
    }
}
