/*
 * Tests what biome decoration does to structure references and to vertical supports under floating
 * pieces. The first test places starts 3 and 12 chunks east of the origin, adds references to
 * them, and checks which survive decorating. A chunk whose references all point to reachable
 * starts keeps the same set instance. The second test generates four one-layer pieces at fixed
 * heights in chunk 0, 0 with different support blocks and config sections. It then checks the
 * block column under each after references and decoration.
 */
package dev.velsadex.structurecompat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.velsadex.structurecompat.config.VelsadexConfig;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.junit.jupiter.api.Test;

class DecorationTest {
    @Test
    void unreachableReferencesAreDroppedBeforeDecoration() {
        Host.Islands terrain = new Host.Islands();
        ServerLevel level = Host.level(terrain, Level.OVERWORLD, new HashMap<>());
        Structure near = Host.structure(2, 2);
        Structure far = Host.structure(2, 2);
        // Chunk 3 lies within the decoration region's radius of 8 around chunk 0, and chunk 12
        // lies outside it.
        startAt(level, near, 3);
        startAt(level, far, 12);
        ChunkAccess chunk = level.getChunk(0, 0);
        chunk.addReferenceForStructure(near, ChunkPos.asLong(3, 0));
        chunk.addReferenceForStructure(far, ChunkPos.asLong(12, 0));
        // No start was placed at chunk -9, which is also beyond radius 8.
        chunk.addReferenceForStructure(near, ChunkPos.asLong(-9, 0));
        ChunkAccess reachable = level.getChunk(1, 0);
        reachable.addReferenceForStructure(near, ChunkPos.asLong(3, 0));
        // This set instance is kept so the test can check that decoration leaves it in place.
        LongSet kept = reachable.getAllReferences().get(near);

        decorate(level, terrain, chunk);
        decorate(level, terrain, reachable);
        // The far reference and the one to chunk -9 are both dropped; only the reference to chunk
        // 3 remains.
        assertEquals(Set.of(near), chunk.getAllReferences().keySet());
        assertEquals(Set.of(ChunkPos.asLong(3, 0)), chunk.getAllReferences().get(near));
        assertSame(kept, reachable.getAllReferences().get(near));
    }

    @Test
    void verticalSupportsFollowEachStructuresProfile() {
        // Sections set supports off for the village, on for the pyramid and off for the swamp hut.
        Host.writeConfig("""
                {"_ascTwilightForestDisabledByDefault": true, "global": {"fallback": "vanilla"}, "defaults": {},
                 "minecraft:village_plains": {"verticalSupports": false},
                 "minecraft:desert_pyramid": {"verticalSupports": true},
                 "minecraft:swamp_hut": {"verticalSupports": false}}""");
        VelsadexConfig.load();
        Map<String, Structure> structures = new LinkedHashMap<>();
        // By the helper's corner rule the pieces start at x and z 1, 4, 7 and 10, at floor heights
        // 90, 96, 102 and 108.
        structures.put("minecraft:village_plains", floating(-7, 90, Blocks.COBBLESTONE));
        structures.put("minecraft:desert_pyramid", floating(-4, 96, Blocks.COBBLESTONE));
        structures.put("minecraft:swamp_hut", floating(-1, 102, Blocks.CHAIN));
        // Not in the registry, so no section applies to it.
        Structure unregistered = floating(2, 108, Blocks.COBBLESTONE);
        RegistryAccess access = Host.access(Host.registry(structures));
        Host.Islands terrain = new Host.Islands();
        ServerLevel level = Host.level(terrain, Level.OVERWORLD, new HashMap<>());
        ChunkPos pos = new ChunkPos(0, 0);
        ChunkAccess chunk = level.getChunk(0, 0);
        RandomState randomState = new RandomState();
        for (Structure structure : List.of(structures.get("minecraft:village_plains"), structures.get("minecraft:desert_pyramid"),
                structures.get("minecraft:swamp_hut"), unregistered)) {
            assertTrue(terrain.tryGenerateStructure(structure, new StructureManager(new WorldGenRegion(level, pos, 8)), access,
                    randomState, new StructureTemplateManager(), 7L, chunk, pos));
        }
        // References must exist before decoration.
        terrain.createReferences(level, new StructureManager(level), chunk);
        decorate(level, terrain, chunk);

        // Only the village column is air below the floor. The hut still gets its chain column
        // despite supports being off, and the unregistered structure gets cobblestone.
        assertColumn(level, 1, 90, Blocks.AIR);
        assertColumn(level, 4, 96, Blocks.COBBLESTONE);
        assertColumn(level, 7, 102, Blocks.CHAIN);
        assertColumn(level, 10, 108, Blocks.COBBLESTONE);
    }

    /** A structure of one 2x2 piece at a fixed height, whose first corner is at x and z 8 + offset. */
    private static Structure floating(int offset, int y, Block support) {
        // One block tall: y 0 to 0 and two blocks in x and z.
        return new Structure(List.of(new BoundingBox(offset, 0, offset, offset + 1, 0, offset + 1)), y, Set.of(Host.PLAINS),
                support.defaultBlockState());
    }

    private static void assertColumn(ServerLevel level, int x, int floorY, Block below) {
        // The floor block is oak planks, and the expected support block must appear directly below
        // it and 20 blocks down.
        assertTrue(level.getBlockState(new BlockPos(x, floorY, x)).is(Blocks.OAK_PLANKS));
        assertTrue(level.getBlockState(new BlockPos(x, floorY - 1, x)).is(below));
        assertTrue(level.getBlockState(new BlockPos(x, floorY - 20, x)).is(below));
    }

    private static void startAt(ServerLevel level, Structure structure, int chunkX) {
        ChunkPos pos = new ChunkPos(chunkX, 0);
        // The single piece covers y 60 to 61 and x and z from the chunk's first block plus 3, with
        // z fixed at 0 to 3.
        level.getChunk(chunkX, 0).setStartForStructure(structure, new StructureStart(structure, pos,
                List.of(new StructurePiece(new BoundingBox(pos.getMinBlockX(), 60, 0, pos.getMinBlockX() + 3, 61, 3), null))));
    }

    private static void decorate(ServerLevel level, Host.Islands terrain, ChunkAccess chunk) {
        // Radius 8 around the decorated chunk, as the reachability test assumes.
        WorldGenRegion region = new WorldGenRegion(level, chunk.getPos(), 8);
        terrain.applyBiomeDecoration(region, chunk, new StructureManager(region));
    }
}
