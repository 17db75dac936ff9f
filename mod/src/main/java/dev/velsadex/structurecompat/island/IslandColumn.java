/*
 * One sampled column of an island: its vertical span, water depth, clearance, stone count and a
 * support radius for each mode; toAnchor turns it into an anchor that carries the radius for the
 * requested mode.
 */
package dev.velsadex.structurecompat.island;

import dev.velsadex.structurecompat.config.StructureMode;

public record IslandColumn(
        int x,
        int z,
        int bottomY,
        int topY,
        int waterDepth,
        int clearance,
        int stones,
        int surfaceSupportRadius,
        int undergroundSupportRadius,
        int aquaticSupportRadius
) {
    /**
     * The span is inclusive, so bottomY 60 and topY 63 give 4.
     */
    public int thickness() {
        return topY - bottomY + 1;
    }

    public double stonePercent() {
        // The divisor is at least 1, so an inverted span gives no division by zero.
        return (double) stones / Math.max(1, thickness());
    }

    public int supportRadius(StructureMode mode) {
        return switch (mode) {
            case SURFACE -> surfaceSupportRadius;
            case UNDERGROUND -> undergroundSupportRadius;
            case AQUATIC -> aquaticSupportRadius;
        };
    }

    public IslandAnchor toAnchor(StructureMode mode) {
        return new IslandAnchor(x, z, bottomY, topY, waterDepth, clearance, supportRadius(mode));
    }
}
