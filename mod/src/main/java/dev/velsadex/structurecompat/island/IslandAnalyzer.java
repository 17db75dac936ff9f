/*
 * Finds islands of connected terrain around a centre by sampling base columns on a grid through
 * ColumnCache. Solid runs in adjacent grid cells are joined with a union-find when they are
 * vertically compatible. analyze turns each component of three or more nodes into an IslandInfo
 * via summarize. summarize computes bounds and averages, derives per-column support radii for
 * three modes, and picks spaced anchors per mode with selectAnchors.
 */
package dev.velsadex.structurecompat.island;

import dev.velsadex.structurecompat.config.GlobalConfig;
import dev.velsadex.structurecompat.config.StructureMode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

public final class IslandAnalyzer {
    private IslandAnalyzer() {
    }

    public static IslandMap analyze(ChunkGenerator generator,
                                    RandomState randomState,
                                    LevelHeightAccessor level,
                                    int centerX,
                                    int centerZ,
                                    GlobalConfig config) {
        // The scan covers the search radius plus the cache radius, on a grid whose step may be
        // coarsened to fit the column budget.
        int reach = config.searchRadius() + config.cacheRadius();
        int scanStep = effectiveStep(centerX, centerZ, reach, config);
        // Bounds snap down to multiples of the step, so every sampled x,z lies on one global grid
        // whatever the centre. Example: centre 100, reach 40, step 16 gives x from 48 to 128.
        int minX = floorToGrid(centerX - reach, scanStep);
        int minZ = floorToGrid(centerZ - reach, scanStep);
        int maxX = floorToGrid(centerX + reach, scanStep);
        int maxZ = floorToGrid(centerZ + reach, scanStep);
        int buildMin = level.getMinBuildHeight();

        List<Node> nodes = new ArrayList<>();
        // Maps a cell key to the indexes of every node sampled there; one column can yield several
        // nodes, one per solid run.
        Map<Long, List<Integer>> cells = new HashMap<>();
        for (int x = minX; x <= maxX; x += scanStep) {
            for (int z = minZ; z <= maxZ; z += scanStep) {
                List<ColumnCache.Segment> columnSegments = ColumnCache.get(
                        generator,
                        randomState,
                        level,
                        x,
                        z,
                        config.maxColumnCacheEntries(),
                        config.maxColumnCacheBytes());
                for (ColumnCache.Segment segment : columnSegments) {
                    Node node = new Node(
                            x,
                            z,
                            segment.bottom(),
                            segment.top(),
                            segment.thickness(),
                            segment.stones(),
                            segment.waterDepth(),
                            segment.clearance());
                    int nodeIndex = nodes.size();
                    nodes.add(node);
                    cells.computeIfAbsent(
                            cellKey(Math.floorDiv(x, scanStep), Math.floorDiv(z, scanStep)),
                            ignored -> new ArrayList<>()).add(nodeIndex);
                }
            }
        }

        // Each node is tested only against cells at x−1 and z−1. Since every node does this, each
        // pair of axis-adjacent cells is checked once. Nodes in the same cell are never joined
        // directly.
        UnionFind unionFind = new UnionFind(nodes.size());
        for (int i = 0; i < nodes.size(); i++) {
            Node node = nodes.get(i);
            int cellX = Math.floorDiv(node.x(), scanStep);
            int cellZ = Math.floorDiv(node.z(), scanStep);
            connect(node, i, cellX - 1, cellZ, nodes, cells, unionFind,
                    config.verticalConnectionTolerance());
            connect(node, i, cellX, cellZ - 1, nodes, cells, unionFind,
                    config.verticalConnectionTolerance());
        }

        Map<Integer, List<Node>> grouped = new HashMap<>();
        for (int i = 0; i < nodes.size(); i++) {
            grouped.computeIfAbsent(unionFind.find(i), ignored -> new ArrayList<>())
                    .add(nodes.get(i));
        }

        List<IslandInfo> islands = new ArrayList<>();
        int nextId = 0;
        for (List<Node> component : grouped.values()) {
            // Components of fewer than 3 nodes are skipped before summarizing.
            if (component.size() < 3) {
                continue;
            }
            IslandInfo info = summarize(nextId++, component, scanStep, buildMin,
                    config.verticalConnectionTolerance(), config.maxAnchorsPerIsland());
            if (info.surfaceArea() >= scanStep * scanStep * 3) {
                islands.add(info);
            }
        }
        return new IslandMap(minX, minZ, maxX, maxZ, List.copyOf(islands));
    }

    // Grows the sampling step until the scanned grid fits the column budget.
    private static int effectiveStep(int centerX, int centerZ, int reach, GlobalConfig config) {
        int step = config.sampleStep();
        long budget = config.maxSampleColumns();
        // Example: centre 0, reach 100, step 4 gives 51 samples per axis, or 2601 columns. With a
        // budget of 2000, step 5 gives 41 per axis, or 1681 columns, and is kept.
        while ((long) sampleCount(centerX, reach, step)
                * sampleCount(centerZ, reach, step) > budget) {
            step++;
        }
        return step;
    }

    private static int sampleCount(int center, int reach, int step) {
        int min = floorToGrid(center - reach, step);
        int max = floorToGrid(center + reach, step);
        return ((max - min) / step) + 1;
    }

    /**
     * Unions the node with each node in the given cell in either of two cases. One is that the
     * runs overlap vertically by at least one block. The other is that their tops differ by at
     * most tolerance and their bottoms by at most max(4, 2×tolerance). Example: runs 60–64 and
     * 62–67 overlap by 3 blocks and join.
     */
    private static void connect(Node node,
                                int nodeIndex,
                                int cellX,
                                int cellZ,
                                List<Node> nodes,
                                Map<Long, List<Integer>> cells,
                                UnionFind unionFind,
                                int tolerance) {
        List<Integer> neighbors = cells.get(cellKey(cellX, cellZ));
        if (neighbors == null) {
            return;
        }
        for (int otherIndex : neighbors) {
            Node other = nodes.get(otherIndex);
            int overlap = Math.min(node.top(), other.top()) - Math.max(node.bottom(), other.bottom()) + 1;
            boolean closeSurface = Math.abs(node.top() - other.top()) <= tolerance
                    && Math.abs(node.bottom() - other.bottom()) <= Math.max(4, tolerance * 2);
            if (overlap > 0 || closeSurface) {
                unionFind.union(nodeIndex, otherIndex);
            }
        }
    }

    /**
     * Folds one component into an IslandInfo: bounding box, totals for thickness, stone, water and
     * clearance, and whether any run reaches within 2 blocks of the build floor.
     */
    private static IslandInfo summarize(int id,
                                        List<Node> nodes,
                                        int step,
                                        int buildMin,
                                        int tolerance,
                                        int maxAnchorCount) {
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxZ = Integer.MIN_VALUE;
        long thickness = 0L;
        long stones = 0L;
        long water = 0L;
        long clearance = 0L;
        int waterColumns = 0;
        boolean deepMaterial = false;
        for (Node node : nodes) {
            minX = Math.min(minX, node.x());
            maxX = Math.max(maxX, node.x());
            minZ = Math.min(minZ, node.z());
            maxZ = Math.max(maxZ, node.z());
            thickness += node.thickness();
            stones += node.stones();
            water += node.waterDepth();
            clearance += node.clearance();
            if (node.waterDepth() > 0) {
                waterColumns++;
            }
            deepMaterial |= node.bottom() <= buildMin + 2;
        }

        int gridWidth = ((maxX - minX) / step) + 1;
        int gridHeight = ((maxZ - minZ) / step) + 1;
        // Fill is nodes over bounding-box cells. Stacked nodes in one cell can push it above 1,
        // which the output clamps.
        double fill = nodes.size() / (double) Math.max(1, gridWidth * gridHeight);
        int surfaceArea = nodes.size() * step * step;
        // Example: 20 nodes at step 8 give area 1280 and sqrt(1280/π) ≈ 20.2. A 40 by 24 block box
        // caps this at 12, so the radius is 12.
        int radius = (int) Math.floor(Math.min(
                Math.sqrt(surfaceArea / Math.PI),
                Math.max(step / 2, Math.min(maxX - minX, maxZ - minZ) / 2)));
        int centerX = (minX + maxX) / 2;
        int centerZ = (minZ + maxZ) / 2;
        Map<Long, List<Node>> cells = new HashMap<>();
        for (Node node : nodes) {
            cells.computeIfAbsent(
                    cellKey(Math.floorDiv(node.x(), step), Math.floorDiv(node.z(), step)),
                    ignored -> new ArrayList<>()).add(node);
        }

        List<IslandColumn> columns = new ArrayList<>(nodes.size());
        // Support is probed outward for ceil(sqrt(node count)) rings, clamped to 1–10; for
        // example, 20 nodes allow 5 rings.
        int maxSupportRings = Math.min(10, Math.max(1, (int) Math.ceil(Math.sqrt(nodes.size()))));
        for (Node node : nodes) {
            columns.add(new IslandColumn(
                    node.x(),
                    node.z(),
                    node.bottom(),
                    node.top(),
                    node.waterDepth(),
                    node.clearance(),
                    node.stones(),
                    supportRadius(node, cells, step, maxSupportRings, tolerance,
                            StructureMode.SURFACE),
                    supportRadius(node, cells, step, maxSupportRings, tolerance,
                            StructureMode.UNDERGROUND),
                    supportRadius(node, cells, step, maxSupportRings, tolerance,
                            StructureMode.AQUATIC)));
        }
        List<IslandAnchor> surfaceAnchors = selectAnchors(columns, step, centerX, centerZ,
                StructureMode.SURFACE, maxAnchorCount);
        List<IslandAnchor> undergroundAnchors = selectAnchors(columns, step, centerX, centerZ,
                StructureMode.UNDERGROUND, maxAnchorCount);
        List<IslandAnchor> aquaticAnchors = selectAnchors(columns, step, centerX, centerZ,
                StructureMode.AQUATIC, maxAnchorCount);
        if (aquaticAnchors.isEmpty()) {
            List<IslandAnchor> dryAnchors = new ArrayList<>();
            for (IslandAnchor anchor : surfaceAnchors) {
                dryAnchors.add(new IslandAnchor(
                        anchor.x(),
                        anchor.z(),
                        anchor.bottomY(),
                        anchor.topY(),
                        0,
                        anchor.clearance(),
                        anchor.supportRadius()));
            }
            aquaticAnchors = List.copyOf(dryAnchors);
        }
        // Averages are per node. Stone share is over all solid blocks. Mean clearance is divided
        // by 64 and clamped to 0–1, so a mean of 32 gives 0.5.
        return new IslandInfo(
                id,
                surfaceAnchors,
                undergroundAnchors,
                aquaticAnchors,
                columns,
                step,
                minX,
                minZ,
                maxX,
                maxZ,
                radius,
                surfaceArea,
                thickness / (double) nodes.size(),
                Math.max(0.0, Math.min(1.0, fill)),
                thickness == 0L ? 0.0 : stones / (double) thickness,
                Math.max(0.0, Math.min(1.0, (clearance / (double) nodes.size()) / 64.0)),
                waterColumns / (double) nodes.size(),
                water / (double) nodes.size(),
                deepMaterial);
    }

    /**
     * Scores every eligible column, sorts best first, and greedily keeps columns at least 1.35
     * grid steps from every kept anchor, up to maxAnchorCount.
     */
    private static List<IslandAnchor> selectAnchors(List<IslandColumn> columns,
                                                    int spacing,
                                                    int centerX,
                                                    int centerZ,
                                                    StructureMode mode,
                                                    int maxAnchorCount) {
        List<AnchorCandidate> candidates = new ArrayList<>();
        // Aquatic mode keeps only watery columns when the island has any. On a dry island every
        // column competes, and beyond support and distance only clearance adds to its score.
        boolean anyWater = columns.stream().anyMatch(column -> column.waterDepth() > 0);
        for (IslandColumn column : columns) {
            if (mode == StructureMode.AQUATIC && anyWater && column.waterDepth() <= 0) {
                continue;
            }
            int support = column.supportRadius(mode);
            // Support dominates at 7 points per block, while each block from the island centre
            // costs 0.035. Example surface column: support 12, 20 blocks off centre, clearance 40
            // and thickness 10 score 84 − 0.7 + 10 + 2 = 95.3.
            double score = support * 7.0
                    - Math.hypot(column.x() - centerX, column.z() - centerZ) * 0.035;
            if (mode == StructureMode.SURFACE) {
                score += column.clearance() * 0.25
                        + column.thickness() * 0.2;
            } else if (mode == StructureMode.UNDERGROUND) {
                score += column.thickness() * 2.5
                        + column.stonePercent() * 36.0;
            } else {
                score += column.waterDepth() * 7.0
                        + column.clearance() * 0.08;
            }
            candidates.add(new AnchorCandidate(column, support, score));
        }

        candidates.sort(Comparator.comparingDouble(AnchorCandidate::value).reversed());
        List<IslandAnchor> anchors = new ArrayList<>();
        // For any positive step this is 1.35 steps. Orthogonally adjacent grid points are
        // therefore rejected, while diagonal neighbours, about 1.41 steps apart, are accepted.
        double minimumDistance = Math.max(spacing, spacing * 1.35);
        for (AnchorCandidate candidate : candidates) {
            if (anchors.size() >= maxAnchorCount) {
                break;
            }
            boolean clear = true;
            for (IslandAnchor existing : anchors) {
                if (Math.hypot(existing.x() - candidate.column().x(),
                        existing.z() - candidate.column().z()) < minimumDistance) {
                    clear = false;
                    break;
                }
            }
            if (clear) {
                anchors.add(candidate.column().toAnchor(mode));
            }
        }

        // Reached only when maxAnchorCount is zero or less; the best candidate is still returned.
        if (anchors.isEmpty() && !candidates.isEmpty()) {
            anchors.add(candidates.getFirst().column().toAnchor(mode));
        }
        return List.copyOf(anchors);
    }

    /**
     * Checks square rings of cells outward from the node. Each ring whose share of compatible
     * cells meets the mode's threshold adds a full step. The first failing ring adds a fraction of
     * a step equal to its coverage, capped at 0.75.
     */
    private static int supportRadius(Node center,
                                     Map<Long, List<Node>> cells,
                                     int step,
                                     int maxRings,
                                     int tolerance,
                                     StructureMode mode) {
        int cx = Math.floorDiv(center.x(), step);
        int cz = Math.floorDiv(center.z(), step);
        double requiredCoverage = switch (mode) {
            case SURFACE -> 0.62;
            case UNDERGROUND -> 0.52;
            case AQUATIC -> 0.48;
        };
        int supportedRings = 0;
        int fractionalRadius = 0;
        for (int ring = 1; ring <= maxRings; ring++) {
            int supported = 0;
            int total = 0;
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    // Keeps only cells on the ring's border, so ring r checks 8r cells.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) {
                        continue;
                    }
                    total++;
                    List<Node> neighbors = cells.get(cellKey(cx + dx, cz + dz));
                    if (compatibleCell(center, neighbors, tolerance, mode)) {
                        supported++;
                    }
                }
            }
            double coverage = total == 0 ? 0.0 : supported / (double) total;
            if (coverage >= requiredCoverage) {
                supportedRings = ring;
            } else {
                // Example: step 8, rings 1 and 2 pass, and ring 3 covers 10 of 24 cells (0.42 <
                // 0.62 for surface). The fraction is round(8 × 0.42) = 3, giving 4 + 16 + 3 = 23.
                fractionalRadius = (int) Math.round(step * Math.min(0.75, coverage));
                break;
            }
        }
        return step / 2 + supportedRings * step + fractionalRadius;
    }

    /**
     * A cell is compatible when any of its nodes fits the mode. Aquatic needs water above and a
     * top within max(6, 2×tolerance) of the centre's, and surface needs only the top within that
     * range. Underground needs an overlap of at least max(3, a third of the thinner run): runs
     * 40–69 and 50–80 overlap by 20 ≥ 10 and match.
     */
    private static boolean compatibleCell(Node center,
                                          List<Node> candidates,
                                          int tolerance,
                                          StructureMode mode) {
        if (candidates == null) {
            return false;
        }
        for (Node candidate : candidates) {
            if (mode == StructureMode.AQUATIC) {
                if (candidate.waterDepth() > 0
                        && Math.abs(candidate.top() - center.top()) <= Math.max(6, tolerance * 2)) {
                    return true;
                }
                continue;
            }
            if (mode == StructureMode.SURFACE) {
                if (Math.abs(candidate.top() - center.top()) <= Math.max(6, tolerance * 2)) {
                    return true;
                }
                continue;
            }
            int overlap = Math.min(candidate.top(), center.top())
                    - Math.max(candidate.bottom(), center.bottom()) + 1;
            if (overlap >= Math.max(3, Math.min(candidate.thickness(), center.thickness()) / 3)) {
                return true;
            }
        }
        return false;
    }

    private static int floorToGrid(int coordinate, int step) {
        return Math.floorDiv(coordinate, step) * step;
    }

    /**
     * Packs cell x into the high 32 bits and z into the low 32, masking z so a negative value
     * cannot disturb the high bits; distinct x,z pairs give distinct keys.
     */
    private static long cellKey(int x, int z) {
        return ((long) x << 32) ^ (z & 0xffff_ffffL);
    }

    private record AnchorCandidate(IslandColumn column, int supportRadius, double value) {
    }

    private record Node(int x, int z, int bottom, int top, int thickness, int stones,
                        int waterDepth, int clearance) {
    }

    /**
     * Disjoint sets over node indexes, with union by rank and full path compression.
     */
    private static final class UnionFind {
        private final int[] parent;
        private final byte[] rank;

        private UnionFind(int size) {
            this.parent = new int[size];
            this.rank = new byte[size];
            for (int i = 0; i < size; i++) {
                this.parent[i] = i;
            }
        }

        /**
         * First walks up to the root, then repoints every node on the path directly at it, so
         * later lookups are short.
         */
        private int find(int value) {
            int root = value;
            while (this.parent[root] != root) {
                root = this.parent[root];
            }
            while (this.parent[value] != value) {
                int next = this.parent[value];
                this.parent[value] = root;
                value = next;
            }
            return root;
        }

        private void union(int left, int right) {
            int leftRoot = this.find(left);
            int rightRoot = this.find(right);
            if (leftRoot == rightRoot) {
                return;
            }
            // Attaches the lower-ranked root under the higher one; on a tie, the left root wins
            // and its rank grows by one.
            if (this.rank[leftRoot] < this.rank[rightRoot]) {
                this.parent[leftRoot] = rightRoot;
            } else if (this.rank[leftRoot] > this.rank[rightRoot]) {
                this.parent[rightRoot] = leftRoot;
            } else {
                this.parent[rightRoot] = leftRoot;
                this.rank[leftRoot]++;
            }
        }
    }
}
