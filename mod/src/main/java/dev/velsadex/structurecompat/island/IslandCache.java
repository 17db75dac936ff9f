/*
 * Memoizes island analysis per grid cell. get snaps the chunk to the center of a square cell twice
 * the cache radius wide. It builds a key from the generator and random-state identities, the seed,
 * the height bounds and every config value it passes along, and runs IslandAnalyzer only for a new
 * key. New keys are queued in arrival order so trim can evict the oldest once the entry limit is
 * passed; clear empties the map, the queue and ColumnCache together.
 */
package dev.velsadex.structurecompat.island;

import dev.velsadex.structurecompat.config.GlobalConfig;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

public final class IslandCache {
    private static final ConcurrentHashMap<Key, IslandMap> CACHE = new ConcurrentHashMap<>();
    private static final ConcurrentLinkedQueue<Key> INSERTION_ORDER = new ConcurrentLinkedQueue<>();
    private static final AtomicBoolean TRIMMING = new AtomicBoolean();

    private IslandCache() {
    }

    public static IslandMap get(
            ChunkGenerator generator,
            RandomState randomState,
            LevelHeightAccessor heightAccessor,
            ChunkPos center,
            long seed,
            GlobalConfig config
    ) {
        // cacheRadius must be positive, since floorDiv throws on a zero spacing; with cacheRadius
        // 64 the spacing is 128, so a middle block X of 200 falls in cell 1 and snaps to 128 + 64
        // = 192, shared by every chunk whose middle X lies in 128..255.
        int spacing = config.cacheRadius() * 2;
        int snappedX = Math.floorDiv(center.getMiddleBlockX(), spacing) * spacing + spacing / 2;
        int snappedZ = Math.floorDiv(center.getMiddleBlockZ(), spacing) * spacing + spacing / 2;
        // Identity hashes are used rather than equality, so a separate but equal generator or
        // random state gets its own entry.
        Key key = new Key(
                System.identityHashCode(generator),
                System.identityHashCode(randomState),
                seed,
                snappedX,
                snappedZ,
                heightAccessor.getMinBuildHeight(),
                heightAccessor.getHeight(),
                config.searchRadius(),
                config.cacheRadius(),
                config.sampleStep(),
                config.maxSampleColumns(),
                config.verticalConnectionTolerance(),
                config.maxAnchorsPerIsland()
        );
        // Set only when this call's mapping function runs, so only the caller that computed the
        // entry enqueues its key and live keys are not queued twice.
        AtomicBoolean inserted = new AtomicBoolean();
        IslandMap map = CACHE.computeIfAbsent(key, ignored -> {
            inserted.set(true);
            return IslandAnalyzer.analyze(generator, randomState, heightAccessor, snappedX, snappedZ, config);
        });
        if (inserted.get()) {
            INSERTION_ORDER.add(key);
        }
        // Runs after hits as well as misses, so a lowered maxCacheEntries takes effect on the next
        // lookup.
        trim(config.maxCacheEntries());
        return map;
    }

    public static void clear() {
        CACHE.clear();
        INSERTION_ORDER.clear();
        ColumnCache.clear();
    }

    /**
     * The flag lets one thread evict at a time; a concurrent caller returns at once and leaves any
     * excess for a later call.
     */
    private static void trim(int maxEntries) {
        if (CACHE.size() <= maxEntries || !TRIMMING.compareAndSet(false, true)) {
            return;
        }
        try {
            while (CACHE.size() > maxEntries) {
                // Oldest keys go first; an empty queue ends the loop even if the map is still over
                // the limit.
                Key key = INSERTION_ORDER.poll();
                if (key == null) {
                    break;
                }
                CACHE.remove(key);
            }
        } finally {
            TRIMMING.set(false);
        }
    }

    private record Key(
            int generatorIdentity,
            int randomStateIdentity,
            long seed,
            int centerX,
            int centerZ,
            int minY,
            int height,
            int searchRadius,
            int cacheRadius,
            int sampleStep,
            int maxSampleColumns,
            int tolerance,
            int maxAnchors
    ) {
    }
}
