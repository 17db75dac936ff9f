// Stand-in for Minecraft 1.21.1: a generated structure, final as in Minecraft; its box is computed
// from the pieces and cached.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

public final class StructureStart {
    public static final StructureStart INVALID_START = new StructureStart(null, new ChunkPos(0, 0), List.of());

    private final Structure structure;
    private final ChunkPos chunkPos;
    private final List<StructurePiece> pieces;
    private volatile BoundingBox cachedBoundingBox;

    /**
     * Minecraft's constructor also takes a reference count, which this stub drops.
     */
    public StructureStart(Structure structure, ChunkPos chunkPos, List<StructurePiece> pieces) {
        this.structure = structure;
        this.chunkPos = chunkPos;
        this.pieces = pieces;
    }

    public boolean isValid() {
        return !pieces.isEmpty();
    }

    public ChunkPos getChunkPos() {
        return chunkPos;
    }

    public List<StructurePiece> getPieces() {
        return pieces;
    }

    public BoundingBox getBoundingBox() {
        BoundingBox box = cachedBoundingBox;
        if (box == null) {
            box = structure.adjustBoundingBox(StructurePiece.createBoundingBox(pieces.stream()));
            cachedBoundingBox = box;
        }
        return box;
    }

    public void placeInChunk(WorldGenLevel level, StructureManager manager, ChunkGenerator generator, RandomSource random,
                             BoundingBox chunkBox, ChunkPos chunkPos) {
        if (pieces.isEmpty()) {
            return;
        }
        BoundingBox first = pieces.getFirst().getBoundingBox();
        BlockPos pivot = new BlockPos(first.minX() + first.getXSpan() / 2, first.minY(), first.minZ() + first.getZSpan() / 2);
        // Minecraft calls the structure's afterPlace once the pieces are placed, and this stub
        // skips that step.
        for (StructurePiece piece : pieces) {
            if (piece.getBoundingBox().intersects(chunkBox)) {
                piece.postProcess(level, manager, generator, random, chunkBox, chunkPos, pivot);
            }
        }
    }
}
