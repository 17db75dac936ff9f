package dev.velsadex.structurecompat.world;

import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Serializes the conflict check and runtime registration of a relocation per
 * dimension, so two placements cannot both accept the same footprint before
 * the record becomes queryable.
 */
final class PlacementReservations {
    private static final ConcurrentHashMap<String, Object> DIMENSION_LOCKS = new ConcurrentHashMap<>();

    private PlacementReservations() {
    }

    static boolean reserve(String dimension, RelocationIndex.Entry entry, BoundingBox box, long owner) {
        // The lock object is created once per dimension id and kept, so every reservation for that
        // dimension synchronizes on the same monitor, and the check and the registration that
        // follows cannot interleave with another reservation.
        synchronized (DIMENSION_LOCKS.computeIfAbsent(dimension, ignored -> new Object())) {
            // Entries with the same owner chunk never count as conflicts, so re-reserving a
            // placement for one owner succeeds.
            if (RelocationIndex.conflicts(dimension, box, owner)) {
                return false;
            }
            RelocationIndex.registerRuntime(dimension, entry);
            return true;
        }
    }
}
