/*
 * Scans a generator's base noise column at one x,z into vertical runs of solid blocks and memoises
 * the result in a static map shared by every caller. get returns a hit directly or scans on a
 * miss. Each new entry is queued in insertion order and its size estimate added to a running
 * total, and trim then evicts the oldest entries until both the entry limit and the byte limit
 * hold.
 */
package dev.velsadex.structurecompat.island;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

final class ColumnCache {
    private static final ConcurrentHashMap<Key, CacheValue> CACHE =
            new ConcurrentHashMap<>();
    private static final ConcurrentLinkedQueue<QueueEntry> INSERTION_ORDER =
            new ConcurrentLinkedQueue<>();
    private static final AtomicLong ESTIMATED_BYTES = new AtomicLong();
    /**
     * Lets only one thread evict at a time; other threads skip trimming and leave it to the one
     * already running.
     */
    private static final AtomicBoolean TRIMMING = new AtomicBoolean();

    private ColumnCache() {
    }

    static List<Segment> get(ChunkGenerator generator,
                             RandomState randomState,
                             LevelHeightAccessor level,
                             int x,
                             int z,
                             int maxEntries,
                             long maxBytes) {
        Key key = new Key(
                System.identityHashCode(generator),
                System.identityHashCode(randomState),
                x,
                z,
                level.getMinBuildHeight(),
                level.getMaxBuildHeight());
        CacheValue existing = CACHE.get(key);
        if (existing != null) {
            return existing.segments();
        }

        // computeIfAbsent runs the mapping function only in the thread that inserts, so this flag
        // keeps the byte total and queue from being updated twice when threads race on one key.
        AtomicBoolean inserted = new AtomicBoolean();
        CacheValue value = CACHE.computeIfAbsent(key, ignored -> {
            inserted.set(true);
            List<Segment> segments = scan(
                    generator.getBaseColumn(x, z, level, randomState),
                    level);
            return new CacheValue(segments, estimateBytes(segments));
        });
        if (inserted.get()) {
            ESTIMATED_BYTES.addAndGet(value.estimatedBytes());
            INSERTION_ORDER.add(new QueueEntry(key, value));
        }
        // Limits are floored at one entry and 32 MiB, so zero or negative config values cannot
        // force eviction below those levels.
        trim(Math.max(1, maxEntries), Math.max(32L * 1024L * 1024L, maxBytes));
        return value.segments();
    }

    static void clear() {
        CACHE.clear();
        INSERTION_ORDER.clear();
        ESTIMATED_BYTES.set(0L);
    }

    static long estimatedBytes() {
        return ESTIMATED_BYTES.get();
    }

    private static void trim(int maxEntries, long maxBytes) {
        if (CACHE.size() <= maxEntries && ESTIMATED_BYTES.get() <= maxBytes) {
            return;
        }
        if (!TRIMMING.compareAndSet(false, true)) {
            return;
        }
        try {
            // Evicts oldest first. remove(key, value) succeeds only if the key still maps to this
            // exact value, so a stale queue entry is dropped without changing the total.
            while (CACHE.size() > maxEntries || ESTIMATED_BYTES.get() > maxBytes) {
                QueueEntry oldest = INSERTION_ORDER.poll();
                if (oldest == null) {
                    break;
                }
                if (CACHE.remove(oldest.key(), oldest.value())) {
                    ESTIMATED_BYTES.addAndGet(-oldest.value().estimatedBytes());
                }
            }
        } finally {
            TRIMMING.set(false);
        }
    }

    /**
     * A fixed 512 plus 128 per segment, with empty columns counted as one segment: 0 or 1 segment
     * gives 640, and 3 segments give 896.
     */
    private static long estimateBytes(List<Segment> segments) {
        return 512L + 128L * Math.max(1, segments.size());
    }

    /**
     * Walks upward from the minimum build height, skipping non-solid blocks and measuring each
     * solid run. For each run at least 3 blocks thick, it records the water directly above it and
     * the open space above that. Example: solid 60–64, then water 65–67, gives bottom 60, top 64,
     * thickness 5, waterDepth 3, and clearance counted from 68.
     */
    private static List<Segment> scan(NoiseColumn column, LevelHeightAccessor level) {
        List<Segment> segments = new ArrayList<>();
        int max = level.getMaxBuildHeight();
        for (int y = level.getMinBuildHeight(); y < max; ) {
            while (y < max && !solid(column.getBlock(y))) {
                y++;
            }
            if (y >= max) {
                break;
            }

            int bottom = y;
            int stones = 0;
            while (y < max && solid(column.getBlock(y))) {
                if (stone(column.getBlock(y))) {
                    stones++;
                }
                y++;
            }
            int top = y - 1;
            int thickness = top - bottom + 1;
            // Runs thinner than 3 blocks are dropped; y already points past the run, so scanning
            // resumes there.
            if (thickness < 3) {
                continue;
            }

            int waterDepth = 0;
            int waterY = y;
            while (waterY < max
                    && column.getBlock(waterY).getFluidState().is(FluidTags.WATER)) {
                waterDepth++;
                waterY++;
            }
            int clearance = 0;
            // Clearance starts above any water, and the cap of 96 bounds the walk through tall
            // open columns.
            int openY = y + waterDepth;
            while (openY < max && clearance < 96
                    && !solid(column.getBlock(openY))) {
                clearance++;
                openY++;
            }
            segments.add(new Segment(bottom, top, thickness, stones, waterDepth, clearance));
        }
        return List.copyOf(segments);
    }

    /**
     * Solid means a non-air, fluid-free block that blocks motion, so waterlogged blocks count as
     * non-solid.
     */
    private static boolean solid(BlockState state) {
        return !state.isAir()
                && state.getFluidState().isEmpty()
                && state.blocksMotion();
    }

    private static boolean stone(BlockState state) {
        return state.is(BlockTags.BASE_STONE_OVERWORLD)
                || state.is(BlockTags.BASE_STONE_NETHER);
    }

    private record Key(int generator,
                       int randomState,
                       int x,
                       int z,
                       int minY,
                       int maxY) {
    }

    record Segment(int bottom,
                   int top,
                   int thickness,
                   int stones,
                   int waterDepth,
                   int clearance) {
    }

    private record CacheValue(List<Segment> segments, long estimatedBytes) {
    }

    private record QueueEntry(Key key, CacheValue value) {
    }
}
