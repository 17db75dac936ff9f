/*
 * Checks how structure starts that would land near chunk 0, 0 over empty space are moved onto fake
 * islands, recorded in RelocationIndex for each chunk they cover, or left to a configured
 * fallback. Every test first sets the mod's config through Host.configure. It then builds a World
 * whose generate runs one structure through Host.Islands.tryGenerateStructure and returns the
 * start the chunk then holds, or null when the start was not kept. The static RelocationIndex and
 * IslandCache are cleared before each test, so index entries written by one generate call are seen
 * by later calls and later Worlds in the same test.
 */
package dev.velsadex.structurecompat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.velsadex.structurecompat.island.IslandCache;
import dev.velsadex.structurecompat.world.RelocationIndex;
import dev.velsadex.structurecompat.world.StructureRelocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RelocationTest {
    /** A stone island east of chunk 0, 0 and a water-topped one south of it; chunk 0, 0 lies over the void. */
    private static final Host.Island EAST = new Host.Island(72, 8, 30, 30, 70, 0);
    private static final Host.Island SOUTH = new Host.Island(8, 80, 30, 50, 60, 6);

    @BeforeEach
    void newServer() {
        // Both are reached through static methods and keep their state between tests; clearing
        // them here stops entries and cached islands from one test deciding placements in the
        // next.
        RelocationIndex.clearRuntime();
        IslandCache.clear();
    }

    @Test
    void startsAreRegeneratedOnAnIslandInTheirOwnWay() {
        Host.configure("{\"global\": {\"logDecisions\": true}}");
        World world = new World(Level.OVERWORLD, new HashMap<>(), EAST, SOUTH);
        StructureStart village = world.generate("minecraft:village_plains", new ChunkPos(0, 0));
        BoundingBox box = village.getBoundingBox();
        // The relocated village is expected to rest on the east island, its lowest block one above
        // the island's top.
        assertEquals(EAST.top() + 1, box.minY());
        // A block coordinate shifted right by 4 is its chunk coordinate (for example 100 >> 4 =
        // 6), so this bounds how far the chunk of the box's far corner may lie from the original
        // chunk: at most 8.
        assertTrue(StructureRelocator.chunkDistance(new ChunkPos(0, 0), new ChunkPos(box.maxX() >> 4, box.maxZ() >> 4).toLong()) <= 8);
        // Every chunk the moved box touches must list exactly this one village, so a lookup from
        // any of those chunks finds the record.
        for (int x = box.minX() >> 4; x <= box.maxX() >> 4; x++) {
            for (int z = box.minZ() >> 4; z <= box.maxZ() >> 4; z++) {
                assertEquals(List.of("minecraft:village_plains"), RelocationIndex.recordsFor("minecraft:overworld", new ChunkPos(x, z))
                        .stream().map(entry -> entry.structureId().toString()).toList());
            }
        }

        // A mineshaft is expected inside the east island's height range rather than on top of it,
        // while the monument goes on top of the water-topped south island.
        BoundingBox mineshaft = world.generate("minecraft:mineshaft", new ChunkPos(0, -1)).getBoundingBox();
        assertTrue(mineshaft.minY() >= EAST.bottom() && mineshaft.maxY() <= EAST.top(), mineshaft.toString());
        BoundingBox monument = world.generate("minecraft:monument", new ChunkPos(0, 1)).getBoundingBox();
        assertEquals(SOUTH.top() + 1, monument.minY());
    }

    @Test
    void generatedStartsAreTranslatedOntoAnIslandOnlyWhenAnAnchorPasses() {
        // An empty object leaves every option at its default.
        Host.configure("{}");
        World world = new World(Level.OVERWORLD, new HashMap<>(), EAST, SOUTH);
        for (String id : List.of("bettermineshafts:mineshaft_oak", "minecraft:buried_treasure")) {
            StructureStart start = world.generate(id, new ChunkPos(0, 0));
            // The start keeps its original chunk position even after its pieces move.
            assertEquals(new ChunkPos(0, 0), start.getChunkPos());
            BoundingBox box = start.getBoundingBox();
            // The start's box must equal the union of its pieces' boxes, so the pieces were
            // shifted together with it.
            assertEquals(StructurePiece.createBoundingBox(start.getPieces().stream()), box);
            // Chunk 0 covers x 0 to 15, so a minX above 16 places the box east of it, on the east
            // island.
            assertTrue(box.minX() > 16 && box.minY() >= EAST.bottom() && box.maxY() <= EAST.top(), box.toString());
        }
        // Only the buried treasure structure records into made, so one entry means its start was
        // generated a single time and then moved, not generated again.
        assertEquals(1, world.made.size());

        // With the vanilla fallback and this structure's verticalMargin set, the buried treasure
        // is expected to stay where vanilla put it.
        Host.configure("{\"global\": {\"fallback\": \"vanilla\"}, \"minecraft:buried_treasure\": {\"verticalMargin\": 60}}");
        // Cleared so that getFirst below reads the start made by this call alone.
        world.made.clear();
        StructureStart kept = world.generate("minecraft:buried_treasure", new ChunkPos(0, 1));
        // Worked numbers: the template box runs -1 to 1 around block 8, 24, the middle of chunk 0,
        // 1 (z 16 to 31), giving x 7 to 9 and z 23 to 25; y 20 plus heights 0 to 1 gives 20 to 21.
        assertEquals(new BoundingBox(7, 20, 23, 9, 21, 25), world.made.getFirst().getBoundingBox());
        assertEquals(new BoundingBox(7, 20, 23, 9, 21, 25), kept.getBoundingBox());
    }

    @Test
    void whenNothingFitsTheFallbackDecidesAndMandatoryStartsStay() {
        Host.configure("{\"minecraft:stronghold\": {\"chanceMultiplier\": 0}}");
        // No islands are given, so nothing can fit anywhere.
        World world = new World(Level.OVERWORLD, new HashMap<>());
        // Under the default fallback, a start with no place is expected to be dropped.
        assertNull(world.generate("minecraft:mineshaft", new ChunkPos(0, 0)));
        // The stronghold is expected to keep its vanilla box even with a chance multiplier of 0.
        // fixed(12, 12, 10) gives -12 to 12 across and 0 to 11 high; centred on block 8, 8 at y
        // 10, x and z run -4 to 20 and y runs 10 to 21.
        assertEquals(new BoundingBox(-4, 10, -4, 20, 21, 20), world.generate("minecraft:stronghold", new ChunkPos(0, 0)).getBoundingBox());

        Host.configure("{\"global\": {\"fallback\": \"vanilla\"}}");
        // Same arithmetic for fixed(8, 6, 10): -8 to 8 around block 8 gives 0 to 16, and heights 0
        // to 5 at y 10 give 10 to 15.
        assertEquals(new BoundingBox(0, 10, 0, 16, 15, 16), world.generate("minecraft:mineshaft", new ChunkPos(0, 0)).getBoundingBox());
    }

    @Test
    void theRulesAroundARelocation() {
        ChunkPos origin = new ChunkPos(0, 0);
        BoundingBox nominal = new BoundingBox(0, 10, 0, 16, 15, 16);
        // Whether turned off globally or for the mineshaft alone, generation is expected to keep
        // the vanilla box and write no index record for the origin chunk.
        Host.configure("{\"global\": {\"enabled\": false}}");
        World world = new World(Level.OVERWORLD, new HashMap<>(), EAST);
        assertEquals(nominal, world.generate("minecraft:mineshaft", origin).getBoundingBox());
        Host.configure("{\"minecraft:mineshaft\": {\"enabled\": false}}");
        assertEquals(nominal, world.generate("minecraft:mineshaft", origin).getBoundingBox());
        assertTrue(RelocationIndex.recordsFor("minecraft:overworld", origin).isEmpty());

        // A multiplier of 0 drops the mineshaft even though the fallback is vanilla.
        Host.configure("{\"global\": {\"fallback\": \"vanilla\"}, \"minecraft:mineshaft\": {\"chanceMultiplier\": 0}}");
        assertNull(world.generate("minecraft:mineshaft", origin));
        assertNull(world.generate("minecraft:fortress", origin));
        Host.configure("{\"global\": {\"fallback\": \"vanilla\"}, \"minecraft:mineshaft\": {\"chanceMultiplier\": 0.5}}");
        List<Boolean> decisions = new ArrayList<>();
        // At 0.5 over these twelve chunks, some starts are expected to be kept and some dropped.
        for (int x = -6; x < 6; x++) {
            decisions.add(world.generate("minecraft:mineshaft", new ChunkPos(x, 5)) != null);
        }
        assertTrue(decisions.contains(true) && decisions.contains(false));
        // A fresh World per chunk must give the same answer as the shared one, so the keep-or-drop
        // choice may depend on the chunk and seed but not on earlier calls.
        for (int x = -6; x < 6; x++) {
            assertEquals(decisions.get(x + 6), new World(Level.OVERWORLD, new HashMap<>(), EAST).generate("minecraft:mineshaft", new ChunkPos(x, 5)) != null);
        }

        Host.configure("{}");
        // A recorded box spanning x 0 to 127 and z -64 to 80 is expected to leave no place for the
        // village on the east island.
        RelocationIndex.registerRuntime("minecraft:overworld", RelocationIndex.Entry.of(ResourceLocation.parse("minecraft:igloo"),
                new ChunkPos(9, 9), new BoundingBox(0, 0, -64, 127, 150, 80)));
        assertNull(new World(Level.OVERWORLD, new HashMap<>(), EAST).generate("minecraft:village_plains", origin));
        // Cleared so the igloo entry does not reach the worlds built below.
        RelocationIndex.clearRuntime();
        World full = new World(Level.OVERWORLD, new HashMap<>(), EAST);
        // With chunks x 1 to 7, z -3 to 4 marked full, the village is expected to find no place;
        // the unmarked world two lines down does find one, so the marks alone made the difference.
        for (int x = 1; x <= 7; x++) {
            for (int z = -3; z <= 4; z++) {
                full.level.getChunkSource().chunkMap.markFull(new ChunkPos(x, z));
            }
        }
        assertNull(full.generate("minecraft:village_plains", origin));
        assertNotNull(new World(Level.OVERWORLD, new HashMap<>(), EAST).generate("minecraft:village_plains", origin));
    }

    @Test
    void distantHorizonsWorkersScanNoIslandAndUseTheFallback() throws InterruptedException {
        Host.configure("{\"global\": {\"fallback\": \"vanilla\"}}");
        World world = new World(Level.OVERWORLD, new HashMap<>(), EAST);
        StructureStart[] start = new StructureStart[1];
        // The worker thread's name is what sets this call apart; it is expected to get the vanilla
        // box without reading a single terrain column.
        Thread worker = new Thread(() -> start[0] = world.generate("minecraft:mineshaft", new ChunkPos(0, 0)), "DH-World Gen Thread 1");
        worker.start();
        worker.join();
        assertEquals(new BoundingBox(0, 10, 0, 16, 15, 16), start[0].getBoundingBox());
        assertEquals(0, world.terrain.columnsRead.get());
    }

    @Test
    void theRelocationIndexIsSavedAndLoadedAgain() {
        Host.configure("{}");
        // Shared between both worlds, so the second reads what the first saved under each data
        // name.
        Map<String, CompoundTag> files = new HashMap<>();
        World world = new World(Level.OVERWORLD, files, EAST);
        BoundingBox box = world.generate("minecraft:village_plains", new ChunkPos(0, 0)).getBoundingBox();
        ChunkPos placed = new ChunkPos(box.minX() >> 4, box.minZ() >> 4);
        // Writes the index into files under the key read on the next line.
        world.level.getDataStorage().save();
        CompoundTag saved = files.get("velsadex_structure_compat_relocations");
        ListTag entries = saved.getList("entries", Tag.TAG_COMPOUND);
        assertEquals(1, entries.size());
        // An entry far from the village and one whose structure string is not a valid id are
        // appended before the restart.
        CompoundTag far = new CompoundTag();
        far.putString("structure", "minecraft:igloo");
        far.putInt("minX", 200);
        far.putInt("maxX", 210);
        entries.add(far);
        CompoundTag malformed = new CompoundTag();
        malformed.putString("structure", "Not An Id");
        entries.add(malformed);

        // Drops the runtime records so the restarted world can only find the village through the
        // saved file.
        RelocationIndex.clearRuntime();
        World restarted = new World(Level.OVERWORLD, files, EAST);
        // Before RelocationIndex.get loads the saved data for the level, lookups are expected to
        // find nothing.
        assertTrue(RelocationIndex.recordsFor("minecraft:overworld", placed).isEmpty());
        RelocationIndex index = RelocationIndex.get(restarted.level);
        assertEquals("minecraft:village_plains", RelocationIndex.recordsFor("minecraft:overworld", placed).getFirst().structureId().toString());
        // Block x 200 is chunk 12 (200 >> 4), so this checks that the appended far entry is not
        // indexed there after loading.
        assertTrue(RelocationIndex.recordsFor("minecraft:overworld", new ChunkPos(12, 0)).isEmpty());
        assertTrue(index.isDirty());
    }

    /**
     * A fake level with the given islands and a structure registry; one World keeps its chunks
     * across generate calls, so a start placed earlier stays in its chunk.
     */
    private static final class World {
        final Host.Islands terrain;
        final ServerLevel level;
        final RandomState randomState = new RandomState();
        final Map<String, Structure> structures = new LinkedHashMap<>();
        /**
         * Starts produced by the buried treasure structure, in the order they were generated.
         */
        final List<StructureStart> made = new ArrayList<>();
        final RegistryAccess access;

        World(ResourceKey<Level> dimension, Map<String, CompoundTag> files, Host.Island... islands) {
            terrain = new Host.Islands(islands);
            level = Host.level(terrain, dimension, files);
            structures.put("minecraft:village_plains", Host.structure(5, 5));
            structures.put("minecraft:mineshaft", fixed(8, 6, 10));
            structures.put("minecraft:monument", fixed(10, 8, 40));
            // Subclassed only to record each start it generates into made.
            structures.put("minecraft:buried_treasure", new Structure(List.of(new BoundingBox(-1, 0, -1, 1, 1, 1)), 20, Set.of(Host.PLAINS), null) {
                @Override
                public StructureStart generate(RegistryAccess registryAccess, ChunkGenerator generator, BiomeSource biomeSource,
                                               RandomState randomState, StructureTemplateManager templateManager, long seed, ChunkPos pos,
                                               int references, LevelHeightAccessor height, Predicate<Holder<Biome>> validBiome) {
                    StructureStart start = super.generate(registryAccess, generator, biomeSource, randomState, templateManager, seed, pos,
                            references, height, validBiome);
                    made.add(start);
                    return start;
                }
            });
            structures.put("bettermineshafts:mineshaft_oak", fixed(6, 5, 10));
            structures.put("minecraft:stronghold", fixed(12, 12, 10));
            structures.put("minecraft:fortress", Host.structure(5, 5));
            access = Host.access(Host.registry(structures));
        }

        StructureStart generate(String id, ChunkPos pos) {
            Structure structure = structures.get(id);
            // The seed is always 11, so the outcome depends only on the structure, chunk and
            // config. tryGenerateStructure reports whether a start was kept, and the start itself
            // is read back from the chunk.
            boolean kept = terrain.tryGenerateStructure(structure, new StructureManager(new WorldGenRegion(level, pos, 8)), access,
                    randomState, new StructureTemplateManager(), 11L, level.getChunk(pos.x, pos.z), pos);
            return kept ? level.getChunk(pos.x, pos.z).getStartForStructure(structure) : null;
        }

        /**
         * Builds a structure with one box 2 × halfWidth + 1 blocks across and height blocks tall,
         * at y and with a cobblestone block state; fixed(8, 6, 10) gives -8 to 8 across and 0 to 5
         * high.
         */
        private static Structure fixed(int halfWidth, int height, int y) {
            return new Structure(List.of(new BoundingBox(-halfWidth, 0, -halfWidth, halfWidth, height - 1, halfWidth)), y,
                    Set.of(Host.PLAINS), Blocks.COBBLESTONE.defaultBlockState());
        }
    }
}
