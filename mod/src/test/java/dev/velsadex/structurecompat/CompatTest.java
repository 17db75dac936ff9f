/*
 * Tests two compat behaviours against the island world built by Host. The first keeps starts for
 * the ids bettermineshafts:mineshaft_oak and minecraft:mineshaft. It then places a single vertical
 * entrance whose probe leaves a one-chunk region. The bettermineshafts start ends quietly, while a
 * different exception from the region still propagates and the vanilla id raises the
 * unavailable-chunk error. The second runs the zombie dungeon stairs processor under four configs
 * and checks whether a cobblestone column appears below it.
 */
package dev.velsadex.structurecompat;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.yungnickyoung.minecraft.betterdungeons.world.processor.zombie_dungeon.ZombieMainStairsProcessor;
import com.yungnickyoung.minecraft.bettermineshafts.world.generator.pieces.VerticalEntrance;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.junit.jupiter.api.Test;

class CompatTest {
    @Test
    void theEntranceEndsQuietlyOutsideTheRegionOnlyForBetterMineshafts() {
        // The config is static state loaded from the shared file, so each test writes and loads
        // the file it needs first.
        Host.configure("{\"global\": {\"fallback\": \"vanilla\"}}");
        Map<String, Structure> structures = new LinkedHashMap<>();
        for (String id : List.of("bettermineshafts:mineshaft_oak", "minecraft:mineshaft")) {
            // Both ids get the same one-piece box at fixed y 40 with a null support block.
            structures.put(id, new Structure(List.of(new BoundingBox(-2, 0, -2, 2, 3, 2)), 40, Set.of(Host.PLAINS), null));
        }
        RegistryAccess access = Host.access(Host.registry(structures));
        Host.Islands terrain = new Host.Islands();
        ServerLevel level = Host.level(terrain, Level.OVERWORLD, new HashMap<>());
        ChunkPos pos = new ChunkPos(0, 0);
        // With radius 0 the region holds only chunk 0, 0, so the entrance's probe into the next
        // chunk falls outside it.
        WorldGenRegion region = new WorldGenRegion(level, pos, 0);
        // Every block read fails with an unrelated message, so the test can show that only the
        // out-of-region case ends quietly.
        WorldGenRegion failing = new WorldGenRegion(level, pos, 0) {
            @Override
            public BlockState getBlockState(BlockPos blockPos) {
                throw new IllegalStateException("Block entity of the wrong type");
            }
        };
        for (Structure structure : structures.values()) {
            // Each start must be kept before its entrance can be placed.
            assertTrue(terrain.tryGenerateStructure(structure, new StructureManager(region), access, new RandomState(),
                    new StructureTemplateManager(), 3L, level.getChunk(0, 0), pos));
        }

        StructureStart betterMineshaft = entrance(structures.get("bettermineshafts:mineshaft_oak"));
        assertDoesNotThrow(() -> place(betterMineshaft, region));
        // The bettermineshafts start lets this unrelated exception through.
        assertThrows(IllegalStateException.class, () -> place(betterMineshaft, failing));
        IllegalStateException outside = assertThrows(IllegalStateException.class,
                () -> place(entrance(structures.get("minecraft:mineshaft")), region));
        // The vanilla id gets the out-of-region error with exactly this message.
        assertEquals("Requested chunk unavailable during world generation", outside.getMessage());
    }

    @Test
    void theStairsColumnFollowsTheZombieDungeonProfile() {
        // Stone from y 30 to 40 under the origin; the processor at y 50 sits above it, and y 45
        // lies in the gap between.
        Host.Islands terrain = new Host.Islands(new Host.Island(0, 0, 8, 30, 40, 0));
        for (String config : List.of("{\"betterdungeons:zombie_dungeon\": {\"verticalSupports\": false}}",
                "{\"betterdungeons:zombie_dungeon\": {\"verticalSupports\": true}}",
                "{\"betterdungeons:zombie_dungeon\": {\"enabled\": false}}",
                "{\"global\": {\"enabled\": false}, \"betterdungeons:zombie_dungeon\": {\"verticalSupports\": false}}")) {
            Host.configure(config);
            ServerLevel level = Host.level(terrain, Level.OVERWORLD, new HashMap<>());
            new ZombieMainStairsProcessor().processBlock(level, new BlockPos(0, 50, 0), RandomSource.create(1L));
            // Only the first config, with supports off in an enabled profile, leaves y 45 without
            // cobblestone. With supports on, the section disabled or the whole mod disabled, the
            // column appears.
            assertEquals(!config.startsWith("{\"betterdungeons:zombie_dungeon\": {\"verticalSupports\": false"),
                    level.getBlockState(new BlockPos(0, 45, 0)).is(Blocks.COBBLESTONE), config);
            // In every case the block just above the processor stays air.
            assertTrue(level.getBlockState(new BlockPos(0, 51, 0)).isAir());
        }
    }

    /** A start of one vertical entrance at the chunk's edge, whose probe reaches into the next chunk. */
    private static StructureStart entrance(Structure structure) {
        // The piece spans x 0 to 3, y 40 to 44 and z 4 to 7, inside chunk 0, 0.
        return new StructureStart(structure, new ChunkPos(0, 0), List.of(new VerticalEntrance(new BoundingBox(0, 40, 4, 3, 44, 7))));
    }

    private static void place(StructureStart start, WorldGenRegion region) {
        // Placement is limited to chunk 0, 0's full column (x and z 0 to 15, y 0 to 159), and null
        // is passed for the generator argument.
        start.placeInChunk(region, new StructureManager(region), null, RandomSource.create(1L),
                new BoundingBox(0, 0, 0, 15, 159, 15), new ChunkPos(0, 0));
    }
}
