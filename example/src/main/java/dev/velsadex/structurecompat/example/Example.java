/*
 * Runs the mod end to end in a small Minecraft and NeoForge host. It builds the mod and its client
 * entry point, then posts server start with a registry of four structures. Each structure is then
 * generated once at a chosen chunk of a floating-island generator, and the kept bounding box or
 * "dropped" is printed. Across a 13 by 13 square of chunks it creates references, decorates and
 * marks each chunk full, and prints the relocation records gathered per chunk. Last, it opens and
 * renders the config screen through the factory registered on the container and posts server stop.
 */
package dev.velsadex.structurecompat.example;

import dev.velsadex.structurecompat.VelsadexStructureCompat;
import dev.velsadex.structurecompat.client.AscClient;
import dev.velsadex.structurecompat.world.RelocationIndex;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * The start: does the host's part (NeoForge and Minecraft, through the stand-in) and no more. It
 * starts the mod, generates a square of chunks over floating islands, prints where each structure
 * start landed, opens the config screen from the mod list and prints what it draws.
 */
public final class Example {
    /**
     * Shared by the biome source and every structure's allowed biome set, so the one biome the
     * generator reports is always one the structures accept.
     */
    private static final Biome PLAINS = new Biome("plains");
    /**
     * Both chunk loops run from -6 to 6 on each axis: 13 by 13, or 169 chunks.
     */
    private static final int RADIUS = 6;

    /** Islands of stone over the void as x, z, radius, bottom, top and water depth on top. */
    private static final int[][] ISLANDS = {
        {48, 40, 30, 60, 76, 0},
        {-56, 24, 28, 30, 74, 0},
        {24, -72, 34, 52, 62, 6},
    };

    private Example() {
    }

    public static void main(String[] args) {
        // NeoForge constructs each @Mod class; the client one is handed its container.
        new VelsadexStructureCompat();
        // The client entry point registers its config screen factory on this container, and the
        // lookup near the end of main reads it back.
        ModContainer container = new ModContainer();
        new AscClient(container);

        // Insertion order pairs the i-th structure with the i-th chunk in starts and keeps the
        // printed order stable.
        Map<String, Structure> structures = new LinkedHashMap<>();
        // A null height puts the village on the ground at its start; the other three sit at fixed
        // heights of 20 or 40.
        structures.put("minecraft:village_plains", structure(7, 6, null));
        structures.put("minecraft:mineshaft", structure(10, 8, 20));
        structures.put("minecraft:monument", structure(12, 10, 40));
        structures.put("minecraft:buried_treasure", structure(1, 2, 20));
        Registry<Structure> registry = new Registry<>();
        structures.forEach((id, structure) -> registry.register(ResourceLocation.parse(id), structure));
        // The server's registry access holds only the structure registry.
        MinecraftServer server = new MinecraftServer(RegistryAccess.of(Map.of(Registries.STRUCTURE, registry)));
        // The mod's server-start handling runs with this registry before any chunk is generated.
        NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));

        ChunkGenerator generator = new Islands();
        RandomState randomState = new RandomState();
        // The build range is y 0 to 159, and the level's data storage starts from an empty map.
        ServerLevel level = new ServerLevel(Level.OVERWORLD, generator, randomState, 0, 160, new DimensionDataStorage(new HashMap<>()));
        long seed = 42L;
        // Exactly one nominal chunk per structure: a fifth entry in structures would make
        // starts.get throw.
        List<ChunkPos> starts = List.of(new ChunkPos(0, 0), new ChunkPos(-2, 1), new ChunkPos(2, -2), new ChunkPos(1, -3));
        int index = 0;
        for (Map.Entry<String, Structure> entry : structures.entrySet()) {
            ChunkPos pos = starts.get(index++);
            ChunkAccess chunk = level.getChunk(pos.x, pos.z);
            StructureManager manager = new StructureManager(new WorldGenRegion(level, pos, 8));
            // The result says whether a start was kept. The ternary below reads the start's box
            // only when it was, so a dropped structure's start is never dereferenced.
            boolean kept = generator.tryGenerateStructure(entry.getValue(), manager, server.registryAccess(), randomState,
                    new StructureTemplateManager(), seed, chunk, pos);
            StructureStart start = chunk.getStartForStructure(entry.getValue());
            System.out.printf("%-26s nominal chunk %-8s -> %s%n", entry.getKey(), pos,
                    kept ? "box " + box(start.getBoundingBox()) : "dropped");
        }
        // References are created for the whole square before any chunk is decorated, so decoration
        // sees every reference.
        for (int x = -RADIUS; x <= RADIUS; x++) {
            for (int z = -RADIUS; z <= RADIUS; z++) {
                generator.createReferences(level, new StructureManager(level), level.getChunk(x, z));
            }
        }
        // A record can be returned for more than one chunk; the set keeps one copy of each, in
        // first-seen order.
        Set<RelocationIndex.Entry> records = new LinkedHashSet<>();
        for (int x = -RADIUS; x <= RADIUS; x++) {
            for (int z = -RADIUS; z <= RADIUS; z++) {
                ChunkPos pos = new ChunkPos(x, z);
                WorldGenRegion region = new WorldGenRegion(level, pos, 8);
                generator.applyBiomeDecoration(region, level.getChunk(x, z), new StructureManager(region));
                level.getChunkSource().chunkMap.markFull(pos);
                // Records are looked up by the level's dimension id and the chunk, after that
                // chunk has been decorated and marked full.
                records.addAll(RelocationIndex.recordsFor(RelocationIndex.dimensionId(level), pos));
            }
        }
        for (RelocationIndex.Entry record : records) {
            // Each record stores its corners as separate fields, so the box is rebuilt here for
            // printing.
            System.out.printf("relocation record: %s owned by chunk %s, box %s%n", record.structureId(), new ChunkPos(record.owner()),
                    box(new BoundingBox(record.minX(), record.minY(), record.minZ(), record.maxX(), record.maxY(), record.maxZ())));
        }

        // The mod list opens the config screen through the factory the mod registered.
        Minecraft minecraft = new Minecraft(854, 480);
        // Set as the current screen, then passed to the factory as the parent of the config
        // screen.
        Screen modList = new Screen(Component.literal("Mods")) {
        };
        minecraft.setScreen(modList);
        // orElseThrow fails here if the client entry point registered no config screen factory on
        // the container.
        minecraft.setScreen(container.getCustomExtension(IConfigScreenFactory.class).orElseThrow().createScreen(container, modList));
        GuiGraphics graphics = new GuiGraphics();
        // Renders at mouse 0, 0 with partial tick 0; the graphics object keeps what was drawn, and
        // the next line joins it with " | ".
        minecraft.screen.render(graphics, 0, 0, 0.0F);
        System.out.println("config screen: " + String.join(" | ", graphics.drawn));

        // Posted last, after all generation and the screen are done.
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
    }

    /** A structure of one piece, on the ground at its start or at a fixed height. */
    private static Structure structure(int halfWidth, int height, Integer fixedY) {
        // The box is centred on x and z 0 and spans y 0 to height - 1. For example, halfWidth 7
        // and height 6 give x and z -7 to 7 and y 0 to 5.
        return new Structure(List.of(new BoundingBox(-halfWidth, 0, -halfWidth, halfWidth, height - 1, halfWidth)),
                fixedY, Set.of(PLAINS), Blocks.COBBLESTONE.defaultBlockState());
    }

    private static String box(BoundingBox box) {
        return "x " + box.minX() + ".." + box.maxX() + ", y " + box.minY() + ".." + box.maxY() + ", z " + box.minZ() + ".." + box.maxZ();
    }

    /**
     * Reports plains for every position and builds each column from ISLANDS.
     */
    private static final class Islands extends ChunkGenerator {
        Islands() {
            super(new BiomeSource() {
                @Override
                public Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler) {
                    return Holder.direct(PLAINS);
                }
            });
        }

        @Override
        public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor height, RandomState randomState) {
            // One entry per block of the build height, indexed from the minimum build height and
            // filled with air first.
            BlockState[] column = new BlockState[height.getHeight()];
            Arrays.fill(column, Blocks.AIR.defaultBlockState());
            for (int[] island : ISLANDS) {
                // The disc test compares squared distances and includes the edge: column (78, 40)
                // is 30 from the first island's centre, 900 <= 900, so it is inside.
                if ((x - island[0]) * (x - island[0]) + (z - island[1]) * (z - island[1]) <= island[2] * island[2]) {
                    for (int y = island[3]; y <= island[4] + island[5]; y++) {
                        // Where islands overlap, the later one in ISLANDS overwrites the earlier
                        // one in that column.
                        column[y - height.getMinBuildHeight()] = (y <= island[4] ? Blocks.STONE : Blocks.WATER).defaultBlockState();
                    }
                }
            }
            return new NoiseColumn(height.getMinBuildHeight(), column);
        }
    }
}
