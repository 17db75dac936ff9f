/*
 * Summarizes one island: anchor lists per mode, sampled columns, a bounding box and aggregate
 * measures. IslandMap.ranked uses it in order: intersectsReachableCircle and satisfiesPreliminary
 * filter it, reachableAnchors picks anchors from the columns, and score rates the island on those
 * anchors. Lookups by profile fall back to the surface anchors when the mode's list is empty. Each
 * score term is clamped to 0..1 and then weighted by the profile.
 */
package dev.velsadex.structurecompat.island;

import dev.velsadex.structurecompat.config.StructureMode;
import dev.velsadex.structurecompat.config.StructureProfile;
import dev.velsadex.structurecompat.config.UndergroundPlacement;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

import net.minecraft.world.level.ChunkPos;

public record IslandInfo(
        int id,
        List<IslandAnchor> surfaceAnchors,
        List<IslandAnchor> undergroundAnchors,
        List<IslandAnchor> aquaticAnchors,
        List<IslandColumn> columns,
        int sampleStep,
        int minX,
        int minZ,
        int maxX,
        int maxZ,
        int radius,
        int surfaceArea,
        double averageThickness,
        double solidPercent,
        double stonePercent,
        double freeSpace,
        double waterCoverage,
        double averageWaterDepth,
        boolean touchesWorldFloor
) {
    /**
     * The copies keep the record immutable after later changes to the caller's lists; List.copyOf
     * also rejects null elements.
     */
    public IslandInfo {
        surfaceAnchors = List.copyOf(surfaceAnchors);
        undergroundAnchors = List.copyOf(undergroundAnchors);
        aquaticAnchors = List.copyOf(aquaticAnchors);
        columns = List.copyOf(columns);
    }

    public List<IslandAnchor> anchors(StructureProfile profile) {
        List<IslandAnchor> selected = switch (profile.mode()) {
            case SURFACE -> surfaceAnchors;
            case UNDERGROUND -> undergroundAnchors;
            case AQUATIC -> aquaticAnchors;
        };
        // An island with no aquatic anchors still offers its surface anchors to an aquatic
        // profile.
        return selected.isEmpty() ? surfaceAnchors : selected;
    }

    public IslandAnchor anchor(StructureProfile profile) {
        // Throws NoSuchElementException when both the mode's list and the surface list are empty.
        return anchors(profile).getFirst();
    }

    public double distanceTo(ChunkPos position, StructureProfile profile) {
        return distanceTo(position, anchors(profile));
    }

    /**
     * Horizontal distance from the chunk's middle block to the nearest anchor; an empty list gives
     * positive infinity.
     */
    public double distanceTo(ChunkPos position, List<IslandAnchor> anchors) {
        double best = Double.POSITIVE_INFINITY;
        for (IslandAnchor anchor : anchors) {
            double dx = anchor.x() - position.getMiddleBlockX();
            double dz = anchor.z() - position.getMiddleBlockZ();
            best = Math.min(best, Math.sqrt(dx * dx + dz * dz));
        }
        return best;
    }

    public int placementRadius(StructureProfile profile) {
        return placementRadius(anchors(profile));
    }

    /**
     * Largest support radius among the anchors, or 0 for an empty list.
     */
    public int placementRadius(List<IslandAnchor> anchors) {
        int best = 0;
        for (IslandAnchor anchor : anchors) {
            best = Math.max(best, anchor.supportRadius());
        }
        return best;
    }

    /**
     * Coarse checks only area and thickness with loose bounds: minSurfaceArea 100 needs area 25,
     * and minDepth 20 needs thickness 8, never below 4.
     */
    public boolean satisfiesPreliminary(StructureProfile profile, int structureFootprintRadius, boolean coarse) {
        if (coarse) {
            return surfaceArea >= Math.max(1, profile.minSurfaceArea() / 4)
                    && averageThickness >= Math.max(4.0D, profile.minDepth() * 0.4D);
        }
        // The full check scales each profile minimum down; relaxed underground lowers the radius
        // and thickness factors further.
        double radiusFactor = profile.relaxedUnderground() ? 0.35D : 0.50D;
        double thicknessFactor = profile.relaxedUnderground() ? 0.45D : 0.60D;
        // && binds before ||, so every non-aquatic profile passes the water test.
        boolean waterOk = profile.mode() != StructureMode.AQUATIC
                || averageWaterDepth >= profile.minWaterDepth() * 0.7D && waterCoverage >= profile.minWaterCoverage() * 0.5D;
        // With minRadius 20, a footprint of 30 and factor 0.50, the island radius must be at least
        // 15.
        return radius >= Math.ceil(Math.max(profile.minRadius(), structureFootprintRadius) * radiusFactor)
                && surfaceArea >= Math.ceil(profile.minSurfaceArea() * 0.40D)
                && averageThickness >= profile.minDepth() * thicknessFactor
                && solidPercent >= profile.minSolidPercent() * 0.55D
                && stonePercent >= profile.minStonePercent() * 0.55D
                && freeSpace >= profile.minFreeSpace() * 0.40D
                && waterOk;
    }

    public boolean hasAreaFor(int footprintRadius, StructureProfile profile) {
        // A footprint of 40 needs radius 22 for auto or contained underground, 20 for mandatory,
        // 13 for relaxed, 18 for aquatic and 20 for surface.
        double divisor = profile.mode() == StructureMode.UNDERGROUND
                ? switch (profile.undergroundPlacement()) {
            case AUTO, CONTAINED -> 0.55D;
            case MANDATORY -> 0.50D;
            case RELAXED -> 0.32D;
        }
                : profile.mode() == StructureMode.AQUATIC
                ? 0.45D
                : 0.50D;
        return radius >= Math.ceil(footprintRadius * divisor);
    }

    public boolean intersectsReachableCircle(ChunkPos source, int maxJumpBlocks) {
        // Clamping into the bounding box gives the box's nearest point, so a source inside the box
        // has distance 0.
        int x = clamp(source.getMiddleBlockX(), minX, maxX);
        int z = clamp(source.getMiddleBlockZ(), minZ, maxZ);
        double distance = Math.hypot(x - source.getMiddleBlockX(), z - source.getMiddleBlockZ());
        // One sampleStep of slack is added: a source 30 blocks outside the box passes with a reach
        // of 24 and a step of 8.
        return distance <= maxJumpBlocks + sampleStep;
    }

    public double score(StructureProfile profile, ChunkPos startChunk, int maxJumpBlocks) {
        return score(profile, startChunk, maxJumpBlocks, anchors(profile));
    }

    public double score(StructureProfile profile, ChunkPos startChunk, int maxJumpBlocks, List<IslandAnchor> anchors) {
        // anchors must be non-empty, because its first entry feeds the aquatic term.
        IslandAnchor selected = anchors.getFirst();
        double placement = placementRadius(anchors);
        // For example, radius 40, placement 10 and minRadius 16 give max(10, 26) / 32 = 0.8125.
        double sizeScore = clamp(Math.max(placement, radius * 0.65D) / Math.max(1.0D, profile.minRadius() * 2.0D));
        // Falls linearly to 0 at the reach: a nearest anchor 30 blocks away with a reach of 120
        // scores 0.75.
        double distanceScore = 1.0D - clamp(distanceTo(startChunk, anchors) / Math.max(1.0D, maxJumpBlocks));
        double thicknessScore = clamp(averageThickness / Math.max(1.0D, profile.minDepth() * 2.0D));
        double freeScore = profile.mode() == StructureMode.AQUATIC
                ? Math.max(waterCoverage, clamp(selected.waterDepth() / 16.0D))
                : freeSpace;
        // The floor penalty and the mandatory bonus are fixed adjustments outside the profile
        // weights.
        double floorPenalty = touchesWorldFloor ? 0.08D : 0.0D;
        double undergroundBonus = profile.undergroundPlacement() == UndergroundPlacement.MANDATORY
                ? thicknessScore * 0.25D
                : 0.0D;
        return profile.sizeWeight() * sizeScore
                + profile.distanceWeight() * distanceScore
                + profile.thicknessWeight() * thicknessScore
                + profile.freeSpaceWeight() * freeScore
                + undergroundBonus
                - floorPenalty;
    }

    /**
     * Scans every column, filters by a chunk and block reach, and values each one. A min-heap
     * keeps the best-valued columns while the scan tracks the nearest column and the nearest
     * column with enough support. The result starts from that nearest fit and adds well-spaced
     * high-value anchors up to limit.
     */
    public List<IslandAnchor> reachableAnchors(
            StructureProfile profile,
            ChunkPos source,
            int maxJumpChunks,
            int maxJumpBlocks,
            int footprintRadius,
            int limit
    ) {
        if (columns.isEmpty() || limit <= 0) {
            return List.of();
        }
        int sourceX = source.getMiddleBlockX();
        int sourceZ = source.getMiddleBlockZ();
        // The smaller of the block and chunk limits, never below 16: 200 blocks and 5 chunks give
        // 80.
        double radiusLimit = Math.max(16.0D, Math.min(maxJumpBlocks, maxJumpChunks * 16.0D));
        // Dry columns are skipped only when the island has some water; otherwise an aquatic
        // profile considers every column.
        boolean aquatic = profile.mode() == StructureMode.AQUATIC && waterCoverage > 0.0D;
        int targetFootprint = Math.max(1, Math.max(profile.minRadius(), footprintRadius));
        // Keeps four times the limit, at least 16, so the spacing filter has spares.
        int top = Math.max(16, limit * 4);
        // Ordered by value, so the head is the weakest kept entry and is replaced when a better
        // one arrives.
        PriorityQueue<RankedAnchor> ranked = new PriorityQueue<>(Comparator.comparingDouble(RankedAnchor::value));
        RankedAnchor nearest = null;
        RankedAnchor nearestFit = null;
        for (IslandColumn column : columns) {
            if (aquatic && column.waterDepth() <= 0) {
                continue;
            }
            // The shift floors toward negative infinity, so block -1 maps to chunk -1.
            int chunkX = column.x() >> 4;
            int chunkZ = column.z() >> 4;
            // Chunk reach is a square (the larger axis gap); the block test that follows is a
            // circle with half a sample step of slack.
            int chunkDistance = Math.max(Math.abs(source.x - chunkX), Math.abs(source.z - chunkZ));
            if (chunkDistance > maxJumpChunks) {
                continue;
            }
            double distance = Math.hypot(column.x() - sourceX, column.z() - sourceZ);
            if (distance > radiusLimit + sampleStep * 0.50D) {
                continue;
            }
            IslandAnchor anchor = column.toAnchor(profile.mode());
            double distanceScore = 1.0D - clamp(distance / Math.max(1.0D, radiusLimit));
            double supportScore = clamp((double) anchor.supportRadius() / targetFootprint);
            double volumeScore = clamp((double) column.thickness() / Math.max(1, profile.minDepth() * 2));
            double profileScore = switch (profile.mode()) {
                case SURFACE -> clamp(column.clearance() / 48.0D);
                case UNDERGROUND -> 0.55D * volumeScore + 0.45D * column.stonePercent();
                case AQUATIC -> clamp((double) column.waterDepth() / Math.max(1, profile.minWaterDepth() + 8));
            };
            // The weights sum to 1 and each term is clamped, so value stays in 0..1: distance 0.5,
            // support 1 and profile 0.25 give 0.21 + 0.38 + 0.05 = 0.64.
            double value = distanceScore * 0.42D + supportScore * 0.38D + profileScore * 0.20D;
            RankedAnchor next = new RankedAnchor(anchor, distance, value);
            if (ranked.size() < top) {
                ranked.add(next);
            } else if (value > ranked.peek().value()) {
                ranked.poll();
                ranked.add(next);
            }
            if (nearest == null || distance < nearest.distance) {
                nearest = next;
            }
            // A fit needs support of at least 40% of the target, for example 10 for a target of
            // 25.
            if (anchor.supportRadius() >= Math.ceil(targetFootprint * 0.40D)
                    && (nearestFit == null || distance < nearestFit.distance)) {
                nearestFit = next;
            }
        }
        // Null only when every column was filtered out.
        if (nearest == null) {
            return List.of();
        }
        List<RankedAnchor> values = new ArrayList<>(ranked);
        // Highest value first; equal values put the nearer anchor first.
        values.sort(Comparator.comparingDouble(RankedAnchor::value).reversed().thenComparingDouble(RankedAnchor::distance));
        List<IslandAnchor> selected = new ArrayList<>();
        // The nearest fitting column leads even when others score higher.
        RankedAnchor first = nearestFit != null ? nearestFit : nearest;
        selected.add(first.anchor());
        // sampleStep 8 and target 25 give max(6, min(24, 11.25)) = 11.25 blocks.
        double separation = Math.max(sampleStep * 0.75D, Math.min(24.0D, targetFootprint * 0.45D));
        for (RankedAnchor candidate : values) {
            if (selected.size() >= limit) {
                break;
            }
            // The lead anchor can also sit in the heap, so it is not added twice.
            if (sameAnchor(candidate.anchor(), first.anchor())) {
                continue;
            }
            boolean distinct = true;
            for (IslandAnchor existing : selected) {
                if (Math.hypot(existing.x() - candidate.anchor().x(), existing.z() - candidate.anchor().z()) < separation) {
                    distinct = false;
                    break;
                }
            }
            if (distinct) {
                selected.add(candidate.anchor());
            }
        }
        // Fewer than limit anchors come back when too few candidates are far enough apart.
        return List.copyOf(selected);
    }

    private static boolean sameAnchor(IslandAnchor first, IslandAnchor second) {
        return first.x() == second.x()
                && first.z() == second.z()
                && first.bottomY() == second.bottomY()
                && first.topY() == second.topY();
    }

    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static double clamp(double value) {
        return Math.max(0.0D, Math.min(1.0D, value));
    }

    private record RankedAnchor(IslandAnchor anchor, double distance, double value) {
    }
}
