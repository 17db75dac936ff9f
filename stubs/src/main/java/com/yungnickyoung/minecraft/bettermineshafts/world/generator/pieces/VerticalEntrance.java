// Stand-in for Better Mineshafts' vertical entrance piece: it probes the blocks around its entry
// through the level it is given, then places itself.
package com.yungnickyoung.minecraft.bettermineshafts.world.generator.pieces;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;

public class VerticalEntrance extends StructurePiece {
    public VerticalEntrance(BoundingBox boundingBox) {
        super(boundingBox, null);
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager manager, ChunkGenerator generator, RandomSource random,
                            BoundingBox chunkBox, ChunkPos chunkPos, BlockPos pivot) {
        for (int x = boundingBox.minX() - 1; x <= boundingBox.maxX() + 1; x++) {
            for (int z = boundingBox.minZ() - 1; z <= boundingBox.maxZ() + 1; z++) {
                level.getBlockState(new BlockPos(x, boundingBox.minY(), z));
            }
        }
        super.postProcess(level, manager, generator, random, chunkBox, chunkPos, pivot);
    }
}
