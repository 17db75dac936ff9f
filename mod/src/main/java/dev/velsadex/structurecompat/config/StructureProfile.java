/*
 * Bundles one structure's placement settings: mode and policies, terrain thresholds, offsets,
 * margins and scoring weights.
 */
package dev.velsadex.structurecompat.config;

public record StructureProfile(
        boolean enabled,
        double chanceMultiplier,
        StructureMode mode,
        UndergroundPlacement undergroundPlacement,
        GenerationStrategy generationStrategy,
        boolean verticalSupports,
        int minRadius,
        int minDepth,
        int minSurfaceArea,
        double minSolidPercent,
        double minStonePercent,
        double minFreeSpace,
        int minWaterDepth,
        double minWaterCoverage,
        double minFootprintCoverage,
        int maxSurfaceVariation,
        AquaticPlacement aquaticPlacement,
        int verticalOffset,
        int horizontalMargin,
        int verticalMargin,
        double sizeWeight,
        double distanceWeight,
        double thicknessWeight,
        double freeSpaceWeight
) {
    /**
     * True only for UNDERGROUND mode with RELAXED placement; the underground policy is ignored by
     * this check in any other mode.
     */
    public boolean relaxedUnderground() {
        return mode == StructureMode.UNDERGROUND
                && undergroundPlacement == UndergroundPlacement.RELAXED;
    }

    /**
     * Same test as relaxedUnderground but for MANDATORY, so the two are never both true for one
     * profile.
     */
    public boolean mandatory() {
        return mode == StructureMode.UNDERGROUND
                && undergroundPlacement == UndergroundPlacement.MANDATORY;
    }
}
