// Stand-in for Minecraft 1.21.1: a structure type built from its pieces (boxes placed around the
// middle of the start chunk), how it sits (on the ground found at its start and invalid where
// there is none, or at a fixed height) and the biomes it accepts.
package net.minecraft.world.level.levelgen.structure;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public class Structure {
    private final List<BoundingBox> pieces;
    private final Integer fixedY;
    private final Set<Biome> biomes;
    private final BlockState support;

    /**
     * @param pieces  piece boxes relative to the start chunk's middle and the base height
     * @param fixedY  the base height, or null to stand on the ground at the start
     * @param support the block of the support columns the pieces hang below them, or null for none
     */
    public Structure(List<BoundingBox> pieces, Integer fixedY, Set<Biome> biomes, BlockState support) {
        this.pieces = pieces;
        this.fixedY = fixedY;
        this.biomes = biomes;
        this.support = support;
    }

    public Set<Biome> biomes() {
        return biomes;
    }

    public StructureStart generate(RegistryAccess registryAccess, ChunkGenerator generator, BiomeSource biomeSource,
                                   RandomState randomState, StructureTemplateManager templateManager, long seed,
                                   ChunkPos pos, int references, LevelHeightAccessor height,
                                   Predicate<Holder<Biome>> validBiome) {
        int x = pos.getMiddleBlockX();
        int z = pos.getMiddleBlockZ();
        int y = fixedY != null ? fixedY : ground(generator.getBaseColumn(x, z, height, randomState), height);
        if (y < height.getMinBuildHeight()
                || !validBiome.test(biomeSource.getNoiseBiome(QuartPos.fromBlock(x), QuartPos.fromBlock(y), QuartPos.fromBlock(z), randomState.sampler()))) {
            return StructureStart.INVALID_START;
        }
        List<StructurePiece> placed = new ArrayList<>();
        for (BoundingBox box : pieces) {
            placed.add(new StructurePiece(box.moved(x, y, z), support));
        }
        // The references argument is dropped. Minecraft stores it on the new start.
        return new StructureStart(this, pos, placed);
    }

    public BoundingBox adjustBoundingBox(BoundingBox box) {
        return box;
    }

    /**
     * The height just above the topmost solid block, or below the world where there is none.
     */
    private static int ground(NoiseColumn column, LevelHeightAccessor height) {
        for (int y = height.getMaxBuildHeight() - 1; y >= height.getMinBuildHeight(); y--) {
            if (column.getBlock(y).blocksMotion()) {
                return y + 1;
            }
        }
        return height.getMinBuildHeight() - 1;
    }
}
