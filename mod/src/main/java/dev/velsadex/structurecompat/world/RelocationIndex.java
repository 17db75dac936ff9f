/*
 * Keeps per-dimension records of relocated structure footprints, each tied to an owner chunk, and
 * answers which records touch a chunk or overlap a box. Records persist through the level's
 * SavedData, while a static map from dimension id to packed chunk position to entry lists serves
 * lookups without reading NBT. get() loads or creates the saved index and republishes its records
 * into that map, so lookups for a dimension only see saved records once get() has run for that
 * level; register() then writes to both stores. Loading drops records whose footprint lies too far
 * from the owner chunk and marks the index for rewrite.
 */
package dev.velsadex.structurecompat.world;

import dev.velsadex.structurecompat.VelsadexStructureCompat;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Dimension-scoped spatial index for relocated structure placements.
 *
 * Records are stored in SavedData, while a runtime chunk index keeps conflict
 * checks out of NBT.
 */
public final class RelocationIndex extends SavedData {
    private static final String DATA_NAME = "velsadex_structure_compat_relocations";
    private static final SavedData.Factory<RelocationIndex> FACTORY =
            new SavedData.Factory<>(RelocationIndex::new, RelocationIndex::load);
    /**
     * Static, so it is shared by every level and outlives the saved instances; after
     * clearRuntime() empties it, only get() or new registrations fill it again.
     */
    private static final Map<String, Map<Long, CopyOnWriteArrayList<Entry>>> RUNTIME =
            new ConcurrentHashMap<>();

    private final Set<Entry> entries = new HashSet<>();

    public static RelocationIndex get(ServerLevel level) {
        // Locking the data storage makes load-or-create and republishing a single step for each
        // level.
        synchronized (level.getDataStorage()) {
            RelocationIndex index = level.getDataStorage().computeIfAbsent(FACTORY, DATA_NAME);
            // Republishes on every call; registerRuntime skips entries already listed, so repeated
            // calls add nothing.
            index.publishRuntime(dimensionId(level));
            return index;
        }
    }

    public static String dimensionId(ServerLevel level) {
        // The dimension key as text, such as "minecraft:overworld", which is the key into the
        // static map.
        return level.dimension().location().toString();
    }

    public static void register(ServerLevel level, Entry entry) {
        get(level).add(dimensionId(level), entry);
    }

    public static void registerRuntime(String dimension, Entry entry) {
        Map<Long, CopyOnWriteArrayList<Entry>> chunks =
                RUNTIME.computeIfAbsent(dimension, ignored -> new ConcurrentHashMap<>());
        // An entry is listed under every chunk its X/Z span covers; a box from block 10 to block
        // 40 in X spans chunks 0 to 2.
        for (int x = entry.minChunkX(); x <= entry.maxChunkX(); x++) {
            for (int z = entry.minChunkZ(); z <= entry.maxChunkZ(); z++) {
                CopyOnWriteArrayList<Entry> list = chunks.computeIfAbsent(
                        ChunkPos.asLong(x, z), ignored -> new CopyOnWriteArrayList<>());
                // Record equality finds an entry already in this cell, so republishing does not
                // list it twice.
                if (!list.contains(entry)) {
                    list.add(entry);
                }
            }
        }
    }

    public static List<Entry> recordsFor(String dimension, ChunkPos chunkPos) {
        Map<Long, CopyOnWriteArrayList<Entry>> chunks = RUNTIME.get(dimension);
        if (chunks == null) {
            return List.of();
        }
        List<Entry> result = chunks.get(chunkPos.toLong());
        // Returns a copy, so callers don't see later additions; a missing dimension or chunk
        // yields an empty list.
        return result == null ? List.of() : List.copyOf(result);
    }

    public static boolean conflicts(String dimension, BoundingBox box, long owner) {
        // The arithmetic shift rounds toward negative infinity, so block -1 maps to chunk -1,
        // block 15 to chunk 0 and block 16 to chunk 1.
        int minChunkX = box.minX() >> 4;
        int maxChunkX = box.maxX() >> 4;
        int minChunkZ = box.minZ() >> 4;
        int maxChunkZ = box.maxZ() >> 4;
        Map<Long, CopyOnWriteArrayList<Entry>> chunks = RUNTIME.get(dimension);
        if (chunks == null) {
            return false;
        }
        // Only cells under the box are scanned; any overlapping entry was registered in at least
        // one of them, because its span uses the same shift.
        for (int x = minChunkX; x <= maxChunkX; x++) {
            for (int z = minChunkZ; z <= maxChunkZ; z++) {
                List<Entry> entries = chunks.get(ChunkPos.asLong(x, z));
                if (entries == null) {
                    continue;
                }
                for (Entry entry : entries) {
                    // Records with the same owner chunk are not conflicts, so a placement is not
                    // blocked by its own earlier records.
                    if (entry.owner() != owner && entry.intersects(box)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static void clearRuntime() {
        RUNTIME.clear();
    }

    private synchronized void add(String dimension, Entry entry) {
        registerRuntime(dimension, entry);
        // The runtime map is updated even for a known entry; the save is marked dirty only when
        // the entry is new.
        if (entries.add(entry)) {
            setDirty();
        }
    }

    private synchronized void publishRuntime(String dimension) {
        for (Entry entry : entries) {
            registerRuntime(dimension, entry);
        }
    }

    @Override
    public synchronized CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // Entries are written as one compound list under "entries", the key load() reads back.
        ListTag list = new ListTag();
        for (Entry entry : entries) {
            list.add(entry.save());
        }
        tag.put("entries", list);
        return tag;
    }

    private static RelocationIndex load(CompoundTag tag, HolderLookup.Provider registries) {
        RelocationIndex index = new RelocationIndex();
        ListTag list = tag.getList("entries", Tag.TAG_COMPOUND);
        int discarded = 0;
        for (int i = 0; i < list.size(); i++) {
            try {
                Entry entry = Entry.load(list.getCompound(i));
                // Records failing the chunk-distance check are counted rather than logged one by
                // one.
                if (entry.referencesReachable(StructureRelocator.MAX_ENGINE_REFERENCE_DISTANCE)) {
                    index.entries.add(entry);
                } else {
                    discarded++;
                }
            } catch (RuntimeException exception) {
                VelsadexStructureCompat.LOGGER.warn("Ignoring malformed relocation record", exception);
            }
        }
        if (discarded > 0) {
            // Records reaching more than 8 chunks from their owner are dropped
            // and the cleaned index is saved again.
            index.setDirty();
            VelsadexStructureCompat.LOGGER.warn(
                    "Discarded {} unsafe long-distance ASC 0.1.2 relocation records", discarded);
        }
        return index;
    }

    public record Entry(ResourceLocation structureId, long owner, int minX, int minY, int minZ,
                        int maxX, int maxY, int maxZ) {
        /**
         * The owner is stored as the packed chunk long, and the box corners are copied as
         * inclusive block bounds.
         */
        public static Entry of(ResourceLocation structureId, ChunkPos owner, BoundingBox box) {
            return new Entry(structureId, owner.toLong(), box.minX(), box.minY(), box.minZ(),
                    box.maxX(), box.maxY(), box.maxZ());
        }

        public int minChunkX() {
            return minX >> 4;
        }

        public int maxChunkX() {
            return maxX >> 4;
        }

        public int minChunkZ() {
            return minZ >> 4;
        }

        public int maxChunkZ() {
            return maxZ >> 4;
        }

        public boolean intersects(BoundingBox box) {
            // Bounds are inclusive on both sides, so a record with maxX 20 overlaps a box whose
            // minX is 20.
            return maxX >= box.minX() && minX <= box.maxX()
                    && maxY >= box.minY() && minY <= box.maxY()
                    && maxZ >= box.minZ() && minZ <= box.maxZ();
        }

        public boolean intersects(ChunkPos chunkPos) {
            // Compares only X and Z with the chunk's block range; height is ignored.
            return maxX >= chunkPos.getMinBlockX() && minX <= chunkPos.getMaxBlockX()
                    && maxZ >= chunkPos.getMinBlockZ() && minZ <= chunkPos.getMaxBlockZ();
        }

        public boolean referencesReachable(int maxDistance) {
            ChunkPos ownerPos = new ChunkPos(owner);
            // The largest chunk distance on either axis from the owner to the footprint's edges:
            // owner chunk (0,0) with the box spanning blocks 0 to 200 in X and 0 to 15 in Z covers
            // chunks 0 to 12, giving 12.
            int farthest = Math.max(
                    Math.max(Math.abs(ownerPos.x - minChunkX()), Math.abs(ownerPos.x - maxChunkX())),
                    Math.max(Math.abs(ownerPos.z - minChunkZ()), Math.abs(ownerPos.z - maxChunkZ())));
            return farthest <= maxDistance;
        }

        private CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putString("structure", structureId.toString());
            tag.putLong("owner", owner);
            tag.putInt("minX", minX); tag.putInt("minY", minY); tag.putInt("minZ", minZ);
            tag.putInt("maxX", maxX); tag.putInt("maxY", maxY); tag.putInt("maxZ", maxZ);
            return tag;
        }

        private static Entry load(CompoundTag tag) {
            // An unparsable structure id throws here, and load() catches it and skips the record.
            return new Entry(ResourceLocation.parse(tag.getString("structure")),
                    tag.getLong("owner"), tag.getInt("minX"), tag.getInt("minY"),
                    tag.getInt("minZ"), tag.getInt("maxX"), tag.getInt("maxY"),
                    tag.getInt("maxZ"));
        }
    }
}
