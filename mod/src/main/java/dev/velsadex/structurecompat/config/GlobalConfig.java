/*
 * Holds global tuning values for island analysis and caching. maxColumnCacheBytes clamps the
 * megabyte setting to 32–512 before converting, so 0 yields 32 MiB and 1000 yields 512 MiB.
 */
package dev.velsadex.structurecompat.config;

public record GlobalConfig(
        boolean enabled,
        int searchRadius,
        int maxRelocationChunks,
        int cacheRadius,
        int maxAttempts,
        int sampleStep,
        int maxSampleColumns,
        int validationStep,
        int maxValidationColumns,
        int verticalConnectionTolerance,
        int maxAnchorsPerIsland,
        int maxCacheEntries,
        int maxColumnCacheEntries,
        int maxColumnCacheMemoryMb,
        String fallback,
        boolean logDecisions
) {
    public long maxColumnCacheBytes() {
        return (long) Math.min(512, Math.max(32, maxColumnCacheMemoryMb)) * 1024L * 1024L;
    }
}
