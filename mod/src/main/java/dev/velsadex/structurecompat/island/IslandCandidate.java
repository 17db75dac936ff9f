/*
 * Pairs an island with its chosen anchors and score, freezing the anchor list.
 */
package dev.velsadex.structurecompat.island;

import java.util.List;

public record IslandCandidate(IslandInfo island, List<IslandAnchor> anchors, double score) {
    public IslandCandidate {
        anchors = List.copyOf(anchors);
    }
}
