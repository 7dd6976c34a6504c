package dev.telverix.core;

import java.util.Objects;

/** Key for a physical storage chest. */
public record ChestKey(String dimension, int x, int y, int z) {
    /**
     * Dimension must be non-null; the coordinates accept any int.
     */
    public ChestKey { Objects.requireNonNull(dimension); }
}
