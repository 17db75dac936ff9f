// Stand-in for Minecraft 1.21.1: generates structure starts, their references and their placement
// in Minecraft's order. The terrain comes from whoever creates the generator (getBaseColumn).
package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.Map;

import net.minecraft.core.RegistryAccess;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public abstract class ChunkGenerator {
    protected final BiomeSource biomeSource;

    protected ChunkGenerator(BiomeSource biomeSource) {
        this.biomeSource = biomeSource;
    }

    public abstract NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor height, RandomState randomState);

    /**
     * Keeps a valid start of the structure on the chunk.
     */
    public boolean tryGenerateStructure(Structure structure, StructureManager structureManager, RegistryAccess registryAccess,
                                        RandomState randomState, StructureTemplateManager templateManager, long seed,
                                        ChunkAccess chunk, ChunkPos pos) {
        StructureStart start = structure.generate(registryAccess, this, biomeSource, randomState, templateManager, seed,
                pos, 0, chunk, biome -> structure.biomes().contains(biome.value()));
        if (!start.isValid()) {
            return false;
        }
        chunk.setStartForStructure(structure, start);
        return true;
    }

    /**
     * Adds a reference to each start of the chunk to every chunk that the start's box touches.
     */
    public void createReferences(WorldGenLevel level, StructureManager structureManager, ChunkAccess chunk) {
        // Minecraft works the other way round: the chunk being processed gathers references from
        // valid starts up to 8 chunks away that overlap it, while here each start of this chunk is
        // referenced from every chunk its box spans, at any distance.
        for (Map.Entry<Structure, StructureStart> entry : chunk.getAllStarts().entrySet()) {
            BoundingBox box = entry.getValue().getBoundingBox();
            for (int x = box.minX() >> 4; x <= box.maxX() >> 4; x++) {
                for (int z = box.minZ() >> 4; z <= box.maxZ() >> 4; z++) {
                    level.getChunk(x, z).addReferenceForStructure(entry.getKey(), chunk.getPos().toLong());
                }
            }
        }
    }

    /**
     * Places, for each structure referenced by the chunk, the referenced starts inside the chunk.
     */
    public void applyBiomeDecoration(WorldGenLevel level, ChunkAccess chunk, StructureManager structureManager) {
        ChunkPos pos = chunk.getPos();
        BoundingBox chunkBox = new BoundingBox(pos.getMinBlockX(), level.getMinBuildHeight(), pos.getMinBlockZ(),
                pos.getMaxBlockX(), level.getMaxBuildHeight(), pos.getMaxBlockZ());
        for (Map.Entry<Structure, LongSet> entry : chunk.getAllReferences().entrySet()) {
            for (long reference : entry.getValue()) {
                StructureStart start = level.getChunk(ChunkPos.getX(reference), ChunkPos.getZ(reference))
                        .getStartForStructure(entry.getKey());
                if (start != null && start.isValid()) {
                    // Minecraft also places biome features in this method and seeds the random
                    // from the feature seed, while this stub places structures only.
                    start.placeInChunk(level, structureManager, this, RandomSource.create(reference), chunkBox, pos);
                }
            }
        }
    }
}
