/*
 * Ranks the islands of one analyzed area for a start chunk. Each island must pass the
 * reachable-circle test and the preliminary profile check and yield reachable anchors; it then
 * becomes a candidate scored on those anchors. The list is sorted best first and returned
 * unmodifiable.
 */
package dev.velsadex.structurecompat.island;

import dev.velsadex.structurecompat.config.StructureProfile;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.world.level.ChunkPos;

public record IslandMap(int minX, int minZ, int maxX, int maxZ, List<IslandInfo> islands) {
    public List<IslandCandidate> ranked(
            ChunkPos start,
            StructureProfile profile,
            int maxJumpBlocks,
            int maxJumpChunks,
            int footprintRadius,
            int anchorCount,
            boolean coarse
    ) {
        // The tighter of the two limits: 160 blocks and 8 chunks give 128, and this value is the
        // block reach for the circle test, the anchor search and the score.
        int effectiveRadius = Math.min(maxJumpBlocks, maxJumpChunks * 16);
        List<IslandCandidate> result = new ArrayList<>();
        for (IslandInfo island : islands) {
            if (!island.intersectsReachableCircle(start, effectiveRadius)) {
                continue;
            }
            if (!island.satisfiesPreliminary(profile, footprintRadius, coarse)) {
                continue;
            }
            List<IslandAnchor> anchors = island.reachableAnchors(
                    profile, start, maxJumpChunks, effectiveRadius, footprintRadius, anchorCount);
            // Dropping anchorless islands also keeps score from reading the first entry of an
            // empty list.
            if (anchors.isEmpty()) {
                continue;
            }
            result.add(new IslandCandidate(
                    island,
                    anchors,
                    island.score(profile, start, effectiveRadius, anchors)
            ));
        }
        // The sort is stable, so equal scores keep the islands' original order.
        result.sort(Comparator.comparingDouble(IslandCandidate::score).reversed());
        return List.copyOf(result);
    }
}
