/*
 * Decides whether a structure's footprint sits on island terrain by sampling a grid of x/z points
 * over bounding boxes and testing each point against the nearest precomputed island column.
 * validate checks one box, with an early reject and, for relaxed underground profiles, a separate
 * core-region test. validatePieces scores each shifted piece on its own and requires both overall
 * coverage and a minimum share of well-covered pieces. Both widen the sampling step until the
 * sample count fits the configured column cap, then resolve points through IslandColumns, which
 * snaps them to the island's sampling grid.
 */
package dev.velsadex.structurecompat.island;

import dev.velsadex.structurecompat.config.GlobalConfig;
import dev.velsadex.structurecompat.config.StructureMode;
import dev.velsadex.structurecompat.config.StructureProfile;
import dev.velsadex.structurecompat.config.UndergroundPlacement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;

public final class IslandPlacementValidator {
    private IslandPlacementValidator() {
    }

    /**
     * Samples the box widened by the effective horizontal margin. A sample counts toward the core
     * when it lies within radiusX and radiusZ of the box centre, and the core is checked
     * separately after the loop.
     */
    public static FootprintResult validate(ChunkGenerator generator, RandomState random, LevelHeightAccessor level, BoundingBox box, IslandAnchor anchor, IslandInfo island, StructureProfile profile, GlobalConfig config) {
        int horizontalMargin = effectiveHorizontalMargin(profile);
        int minX = box.minX() - horizontalMargin;
        int maxX = box.maxX() + horizontalMargin;
        int minZ = box.minZ() - horizontalMargin;
        int maxZ = box.maxZ() + horizontalMargin;
        int step = effectiveStep(minX, maxX, minZ, maxZ, config);
        List<Integer> xs = samples(minX, maxX, step);
        List<Integer> zs = samples(minZ, maxZ, step);
        int total = xs.size() * zs.size();
        double requiredCoverage = effectiveCoverage(profile);
        // The ceiling keeps the threshold from being rounded down. For example, 7 by 5 samples
        // give 35, and coverage 0.6 needs ceil(21.0) = 21 matches.
        int required = (int) Math.ceil(total * requiredCoverage);
        int matched = 0;
        int processed = 0;
        int coreMatched = 0;
        int coreTotal = 0;
        IslandColumns columns = new IslandColumns(island);
        int centerX = box.minX() + box.getXSpan() / 2;
        int centerZ = box.minZ() + box.getZSpan() / 2;
        // The core half-width is a quarter of the span, clamped to 6..16. A 40-wide box gives 10,
        // a 12-wide box gives 6 and a 100-wide box gives 16.
        int radiusX = Math.max(6, Math.min(16, box.getXSpan() / 4));
        int radiusZ = Math.max(6, Math.min(16, box.getZSpan() / 4));
        for (int x : xs) {
            for (int z : zs) {
                boolean core = Math.abs(x - centerX) <= radiusX && Math.abs(z - centerZ) <= radiusZ;
                boolean ok = matches(columns.nearest(x, z), box, anchor, profile, core, false, false);
                if (ok) {
                    matched++;
                }
                if (core) {
                    coreTotal++;
                    if (ok) {
                        coreMatched++;
                    }
                }
                processed++;
                // Stop early once the remaining samples can no longer reach the required count.
                int remaining = matched + total - processed;
                if (remaining < required) {
                    // An early reject reports only the samples processed so far as matched, and
                    // leaves the piece counters at zero.
                    return result(false, matched, total, coreMatched, coreTotal, step, 0, 0);
                }
            }
        }
        // The core test applies only to relaxedUnderground profiles and needs 55% of core samples
        // to match. A box with no core samples passes it.
        boolean coreOk = !profile.relaxedUnderground() || coreTotal <= 0 || (double) coreMatched / coreTotal >= 0.55D;
        boolean accepted = matched >= required && coreOk;
        return result(accepted, matched, total, coreMatched, coreTotal, step, 0, 0);
    }

    /**
     * Each piece box is shifted by the offsets and sampled separately. All pieces share one step,
     * chosen from the total sample count across every piece, so the cap bounds the whole structure
     * rather than each piece.
     */
    public static FootprintResult validatePieces(ChunkGenerator generator, RandomState random, LevelHeightAccessor level, List<StructurePiece> pieces, int offsetX, int offsetY, int offsetZ, IslandAnchor anchor, IslandInfo island, StructureProfile profile, GlobalConfig config, boolean probeHotspot, boolean relaxedSampling) {
        if (pieces.isEmpty()) {
            // An empty piece list is rejected and reports the configured step, since no effective
            // step is computed.
            return result(false, 0, 0, 0, 0, config.validationStep(), 0, 0);
        }
        int step = effectivePieceStep(pieces, config);
        IslandColumns columns = new IslandColumns(island);
        int total = 0;
        int matched = 0;
        int coveredPieces = 0;
        int measuredPieces = 0;
        for (StructurePiece piece : pieces) {
            BoundingBox box = shifted(piece.getBoundingBox(), offsetX, offsetY, offsetZ);
            int minX = box.minX();
            int maxX = box.maxX();
            int minZ = box.minZ();
            int maxZ = box.maxZ();
            List<Integer> xs = samples(minX, maxX, step);
            List<Integer> zs = samples(minZ, maxZ, step);
            int pieceTotal = xs.size() * zs.size();
            if (pieceTotal <= 0) {
                continue;
            }
            // A piece is tested like a surface structure when the profile is SURFACE, or when a
            // hotspot probe finds its top more than two blocks above the anchor's top.
            boolean surface = profile.mode() == StructureMode.SURFACE || (probeHotspot && box.maxY() > anchor.topY() + 2);
            int pieceMatched = 0;
            for (int x : xs) {
                for (int z : zs) {
                    if (matches(columns.nearest(x, z), box, anchor, profile, false, surface, relaxedSampling)) {
                        pieceMatched++;
                    }
                }
            }
            measuredPieces++;
            total += pieceTotal;
            matched += pieceMatched;
            double coverage = (double) pieceMatched / pieceTotal;
            // A piece counts as covered at 30% for hotspot probes, 55% for relaxed sampling and
            // 60% otherwise.
            if (coverage >= (probeHotspot ? 0.3D : relaxedSampling ? 0.55D : 0.60D)) {
                coveredPieces++;
            }
        }
        if (total == 0 || measuredPieces == 0) {
            return result(false, 0, 0, 0, 0, step, 0, 0);
        }
        double coverage = (double) matched / total;
        double requiredCoverage;
        double requiredPieces;
        // Hotspot probes clamp profile coverage plus 0.12 into 0.38..0.54. For example, a profile
        // minimum of 0.5 gives min(0.54, 0.62) = 0.54. Surface mode needs at least 0.70, and
        // relaxed sampling clamps into 0.55..0.60.
        if (probeHotspot) {
            requiredCoverage = Math.max(0.38D, Math.min(0.54D, profile.minFootprintCoverage() + 0.12D));
            requiredPieces = 0.40D;
        } else if (profile.mode() == StructureMode.SURFACE) {
            requiredCoverage = Math.max(0.70D, profile.minFootprintCoverage());
            requiredPieces = 0.70D;
        } else if (relaxedSampling) {
            requiredCoverage = Math.max(0.55D, Math.min(0.60D, profile.minFootprintCoverage()));
            requiredPieces = 0.35D;
        } else {
            requiredCoverage = effectiveCoverage(profile);
            requiredPieces = 0.60D;
        }
        boolean accepted = coverage >= requiredCoverage && (double) coveredPieces / measuredPieces >= requiredPieces;
        // Covered and measured piece counts fill both the core slots and the piece slots of the
        // result.
        return result(accepted, matched, total, coveredPieces, measuredPieces, step, coveredPieces, measuredPieces);
    }

    /**
     * With no samples, coverage reports 0. With no core samples, core coverage reports 1, matching
     * the pass rule in validate.
     */
    private static FootprintResult result(boolean accepted, int matched, int total, int coreMatched, int coreTotal, int step, int pieceMatched, int pieceTotal) {
        double coverage = total == 0 ? 0.0D : (double) matched / total;
        double coreCoverage = coreTotal == 0 ? 1.0D : (double) coreMatched / coreTotal;
        return new FootprintResult(accepted, matched, total, coverage, coreMatched, coreTotal, coreCoverage, step, pieceMatched, pieceTotal);
    }

    /**
     * Relaxed underground profiles use at most 1 block of margin and surface profiles at most 4.
     * Otherwise the profile margin is used unchanged.
     */
    private static int effectiveHorizontalMargin(StructureProfile profile) {
        if (profile.relaxedUnderground()) {
            return Math.min(1, profile.horizontalMargin());
        }
        if (profile.mode() == StructureMode.SURFACE) {
            return Math.min(4, profile.horizontalMargin());
        }
        return profile.horizontalMargin();
    }

    /**
     * For underground profiles, MANDATORY raises the minimum to at least 0.90 and RELAXED caps it
     * at 0.40. For example, a profile value of 0.7 becomes 0.90 or 0.40 respectively.
     */
    private static double effectiveCoverage(StructureProfile profile) {
        if (profile.mode() != StructureMode.UNDERGROUND) {
            return profile.minFootprintCoverage();
        }
        return switch (profile.undergroundPlacement()) {
            case AUTO, CONTAINED -> profile.minFootprintCoverage();
            case MANDATORY -> Math.max(0.90D, profile.minFootprintCoverage());
            case RELAXED -> Math.min(0.40D, profile.minFootprintCoverage());
        };
    }

    /**
     * A sample point matches if any column stored at its snapped grid position passes the mode's
     * test. If no column lies near enough, the point fails.
     */
    private static boolean matches(List<IslandColumn> columns, BoundingBox box, IslandAnchor anchor, StructureProfile profile, boolean core, boolean surfaceProbe, boolean relaxedSampling) {
        if (columns.isEmpty()) {
            return false;
        }
        for (IslandColumn column : columns) {
            if (profile.mode() == StructureMode.SURFACE || surfaceProbe) {
                // Surface probes on non-surface profiles allow up to 8 blocks between the column
                // top and the block below the box. True surface mode allows up to 4, both capped
                // by maxSurfaceVariation.
                int depthProbe = surfaceProbe && profile.mode() != StructureMode.SURFACE
                        ? Math.min(8, profile.maxSurfaceVariation())
                        : Math.min(4, profile.maxSurfaceVariation());
                int expectedSurface = box.minY() - 1;
                // Half the minimum depth, with the depth capped at 12, is floored at 3. For
                // example, minDepth 10 gives 5 and minDepth 4 gives 3.
                int minThickness = Math.max(3, Math.min(profile.minDepth(), 12) / 2);
                if (column.thickness() >= minThickness && Math.abs(column.topY() - expectedSurface) <= depthProbe) {
                    return true;
                }
                continue;
            }
            if (profile.mode() == StructureMode.UNDERGROUND) {
                // Columns whose stone share is below 65% of the profile's minimum are skipped.
                if (column.stonePercent() < profile.minStonePercent() * 0.65D) {
                    continue;
                }
                int overlapMin = Math.max(column.bottomY(), box.minY());
                int overlapMax = Math.min(column.topY(), box.maxY());
                // The overlap is the inclusive vertical intersection of the column and the box. It
                // is zero or negative when they are disjoint.
                int overlap = overlapMax - overlapMin + 1;
                if (profile.undergroundPlacement() == UndergroundPlacement.RELAXED) {
                    // The core needs 45% of box height clamped to 3..8, and other samples need 35%
                    // clamped to 2..6. For example, a height of 10 gives ceil(4.5) = 5 for the
                    // core and ceil(3.5) = 4 elsewhere.
                    int needed = core
                            ? Math.max(3, Math.min(8, (int) Math.ceil(box.getYSpan() * 0.45D)))
                            : Math.max(2, Math.min(6, (int) Math.ceil(box.getYSpan() * 0.35D)));
                    if (overlap >= needed) {
                        return true;
                    }
                    continue;
                }
                if (relaxedSampling) {
                    // Relaxed sampling needs at least 70% of the box height, and never fewer than
                    // 4 blocks.
                    int needed = Math.max(4, (int) Math.ceil(box.getYSpan() * 0.70D));
                    if (overlap >= needed) {
                        return true;
                    }
                    continue;
                }
                int requiredMargin = profile.verticalMargin();
                // In strict placement, the column must enclose the box with verticalMargin of
                // solid extent both below and above.
                if (column.bottomY() <= box.minY() - requiredMargin && column.topY() >= box.maxY() + requiredMargin) {
                    return true;
                }
                continue;
            }
            if (profile.mode() == StructureMode.AQUATIC) {
                int allowedSurfaceDelta = Math.min(20, profile.maxSurfaceVariation());
                // An aquatic column must have its top within the allowed delta of the anchor top
                // and water at least minWaterDepth deep. The box must then overlap the water band
                // widened by that delta.
                if (Math.abs(column.topY() - anchor.topY()) <= allowedSurfaceDelta && column.waterDepth() >= profile.minWaterDepth()) {
                    int waterMin = column.topY() + 1;
                    int waterMax = column.topY() + column.waterDepth();
                    if (box.maxY() >= waterMin - allowedSurfaceDelta && box.minY() <= waterMax + allowedSurfaceDelta) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The step grows by one until the sample grid fits maxValidationColumns. The long product
     * keeps large spans from overflowing.
     */
    private static int effectiveStep(int minX, int maxX, int minZ, int maxZ, GlobalConfig config) {
        int step = config.validationStep();
        while ((long) sampleCount(minX, maxX, step) * sampleCount(minZ, maxZ, step) > config.maxValidationColumns()) {
            step++;
        }
        return step;
    }

    private static int effectivePieceStep(List<StructurePiece> pieces, GlobalConfig config) {
        int step = config.validationStep();
        while (pieceSampleCount(pieces, step) > config.maxValidationColumns()) {
            step++;
        }
        return step;
    }

    private static long pieceSampleCount(List<StructurePiece> pieces, int step) {
        long total = 0L;
        for (StructurePiece piece : pieces) {
            BoundingBox box = piece.getBoundingBox();
            total += (long) sampleCount(box.minX(), box.maxX(), step) * sampleCount(box.minZ(), box.maxZ(), step);
        }
        return total;
    }

    /**
     * The result equals the size of samples for the same inputs. For example, a span of 10 with
     * step 4 gives 2 + 1 + 1 = 4, matching 0, 4, 8, 10. A reversed range counts as one sample.
     */
    private static int sampleCount(int min, int max, int step) {
        int span = Math.max(0, max - min);
        return span / step + 1 + (span % step == 0 ? 0 : 1);
    }

    /**
     * The sample list always includes both ends: max is appended whenever the stride skips it, and
     * it is the only entry when min exceeds max.
     */
    private static List<Integer> samples(int min, int max, int step) {
        List<Integer> values = new ArrayList<>();
        for (int value = min; value <= max; value += step) {
            values.add(value);
        }
        if (values.isEmpty() || values.getLast() != max) {
            values.add(max);
        }
        return values;
    }

    private static BoundingBox shifted(BoundingBox source, int dx, int dy, int dz) {
        return new BoundingBox(
                source.minX() + dx,
                source.minY() + dy,
                source.minZ() + dz,
                source.maxX() + dx,
                source.maxY() + dy,
                source.maxZ() + dz
        );
    }

    /**
     * x fills the high 32 bits and z the low 32. Masking z stops a negative z from sign-extending
     * over the x half.
     */
    private static long columnKey(int x, int z) {
        return ((long) x << 32) ^ (z & 0xffffffffL);
    }

    /**
     * Island columns are indexed by exact x/z. Several columns at one position share a list, and
     * matches tries each of them.
     */
    private static final class IslandColumns {
        private final int step;
        private final Map<Long, List<IslandColumn>> byPosition = new HashMap<>();

        private IslandColumns(IslandInfo island) {
            // The step is floored at 1 so the floorDiv calls in nearest never divide by zero.
            this.step = Math.max(1, island.sampleStep());
            for (IslandColumn column : island.columns()) {
                this.byPosition.computeIfAbsent(columnKey(column.x(), column.z()), ignored -> new ArrayList<>()).add(column);
            }
        }

        private List<IslandColumn> nearest(int x, int z) {
            // This rounds to the nearest multiple of step. With step 4, x = 5 gives floorDiv(7, 4)
            // * 4 = 4, x = 6 gives 8 and x = -3 gives -4.
            int bestX = Math.floorDiv(x + step / 2, step) * step;
            int bestZ = Math.floorDiv(z + step / 2, step) * step;
            List<IslandColumn> best = List.of();
            long bestDistance = Long.MAX_VALUE;
            // The snapped point and its eight grid neighbours are searched, but a hit is kept only
            // within 0.8 steps. With step 4 the radius is 4, so a diagonal neighbour at 4,4 from
            // the point, 32 squared, is rejected. On equal distances, the first candidate in scan
            // order wins.
            int radius = Math.max(1, (int) Math.ceil(step * 0.80D));
            long radiusSq = (long) radius * radius;
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    int candidateX = bestX + dx * step;
                    int candidateZ = bestZ + dz * step;
                    List<IslandColumn> candidate = byPosition.get(columnKey(candidateX, candidateZ));
                    if (candidate == null) {
                        continue;
                    }
                    long ex = (long) candidateX - x;
                    long ez = (long) candidateZ - z;
                    long distance = ex * ex + ez * ez;
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        best = candidate;
                    }
                }
            }
            return bestDistance <= radiusSq ? best : List.of();
        }
    }

    /**
     * validate leaves pieceMatched and pieceTotal at zero. validatePieces stores covered and
     * measured piece counts in both the core and piece fields.
     */
    public record FootprintResult(boolean accepted, int matched, int total, double coverage, int coreMatched, int coreTotal, double coreCoverage, int step, int pieceMatched, int pieceTotal) {
    }
}
