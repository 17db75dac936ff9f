// Stand-in for Minecraft 1.21.1: a piece of a structure. It lays its floor and hangs a support
// column below each corner with fillColumnDown, as Minecraft's pieces do.
package net.minecraft.world.level.levelgen.structure;

import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;

public class StructurePiece {
    protected final BoundingBox boundingBox;
    private final BlockState support;

    public StructurePiece(BoundingBox boundingBox, BlockState support) {
        this.boundingBox = boundingBox;
        this.support = support;
    }

    public static BoundingBox createBoundingBox(Stream<StructurePiece> pieces) {
        return BoundingBox.encapsulatingBoxes(pieces.map(StructurePiece::getBoundingBox)::iterator)
                .orElseThrow(() -> new IllegalStateException("Unable to calculate boundingbox without pieces"));
    }

    public BoundingBox getBoundingBox() {
        return boundingBox;
    }

    public void move(int dx, int dy, int dz) {
        boundingBox.move(dx, dy, dz);
    }

    public void postProcess(WorldGenLevel level, StructureManager manager, ChunkGenerator generator, RandomSource random,
                            BoundingBox chunkBox, ChunkPos chunkPos, BlockPos pivot) {
        BoundingBox box = boundingBox;
        for (int x = Math.max(box.minX(), chunkBox.minX()); x <= Math.min(box.maxX(), chunkBox.maxX()); x++) {
            for (int z = Math.max(box.minZ(), chunkBox.minZ()); z <= Math.min(box.maxZ(), chunkBox.maxZ()); z++) {
                level.setBlock(new BlockPos(x, box.minY(), z), Blocks.OAK_PLANKS.defaultBlockState(), 2);
            }
        }
        if (support != null) {
            for (int x : new int[] {box.minX(), box.maxX()}) {
                for (int z : new int[] {box.minZ(), box.maxZ()}) {
                    fillColumnDown(level, support, x, box.minY() - 1, z, chunkBox);
                }
            }
        }
    }

    /**
     * Unlike Minecraft, x, y and z are taken as world coordinates, not mapped through the piece's
     * orientation, and the column runs through anything that does not block motion rather than
     * only through blocks that structures may replace.
     */
    protected void fillColumnDown(WorldGenLevel level, BlockState state, int x, int y, int z, BoundingBox box) {
        BlockPos pos = new BlockPos(x, y, z);
        if (!box.isInside(pos)) {
            return;
        }
        while (!level.getBlockState(pos).blocksMotion() && pos.getY() > level.getMinBuildHeight() + 1) {
            level.setBlock(pos, state, 2);
            pos = pos.below();
        }
    }
}
