/*
 * Provides the shared harness for the tests. It handles the config file at a fixed path in the
 * config directory, builds the mod once, and makes structures, registries, servers and levels.
 * Islands generates terrain from Island records and counts its column reads. The file and the mod
 * instance are static and shared across tests, so a test that depends on config contents writes
 * the file itself, usually through configure, which also loads it.
 */
package dev.velsadex.structurecompat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.velsadex.structurecompat.config.VelsadexConfig;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.neoforged.fml.loading.FMLPaths;

/**
 * The host's part in the tests: the config file, the mod started once as NeoForge starts it, and a
 * world of floating stone islands over the void.
 */
final class Host {
    static final Path CONFIG = FMLPaths.CONFIGDIR.get().resolve("velsadex_structure_compat.json");
    static final Biome PLAINS = new Biome("plains");
    /**
     * Levels span y 0 to 159; every island must stay inside this range, or getBaseColumn indexes
     * past the column array.
     */
    static final int MIN_Y = 0;
    static final int HEIGHT = 160;
    /**
     * Held so startMod builds the mod only once; synchronized keeps two concurrent callers from
     * both building it.
     */
    private static VelsadexStructureCompat mod;

    private Host() {
    }

    static synchronized void startMod() {
        if (mod == null) {
            mod = new VelsadexStructureCompat();
        }
    }

    /**
     * Writes the bundled template with each section's keys overwritten by the given JSON's, and loads it.
     */
    static void configure(String changes) {
        JsonObject config;
        try (var reader = new InputStreamReader(Host.class.getResourceAsStream("/default-config/velsadex_structure_compat.json"))) {
            config = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        // Each top-level key in changes names a section whose keys overwrite the template's one by
        // one, keeping the rest. For example, {"global": {"fallback": "vanilla"}} changes only
        // fallback. Each value in changes must be an object, and so must any template entry it
        // names, or getAsJsonObject throws.
        JsonParser.parseString(changes).getAsJsonObject().entrySet().forEach(section -> {
            JsonObject target = config.has(section.getKey()) ? config.getAsJsonObject(section.getKey()) : new JsonObject();
            section.getValue().getAsJsonObject().entrySet().forEach(entry -> target.add(entry.getKey(), entry.getValue()));
            config.add(section.getKey(), target);
        });
        writeConfig(config.toString());
        // Loaded at once so the static config matches the file just written.
        VelsadexConfig.load();
    }

    static void writeConfig(String json) {
        try {
            Files.writeString(CONFIG, json);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    static String configText() {
        try {
            return Files.readString(CONFIG);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    static JsonObject config() {
        // Throws if the file holds valid JSON that is not an object.
        return JsonParser.parseString(configText()).getAsJsonObject();
    }

    static void deleteConfig() {
        try {
            Files.deleteIfExists(CONFIG);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /**
     * A structure standing on the ground at its start: one piece of the given half-width and height.
     */
    static Structure structure(int halfWidth, int height) {
        // Centred on x and z 0 with y 0 to height - 1; a null height puts it on the ground at its
        // start.
        return new Structure(List.of(new BoundingBox(-halfWidth, 0, -halfWidth, halfWidth, height - 1, halfWidth)),
                null, Set.of(PLAINS), Blocks.COBBLESTONE.defaultBlockState());
    }

    static Registry<Structure> registry(Map<String, Structure> structures) {
        Registry<Structure> registry = new Registry<>();
        structures.forEach((id, structure) -> registry.register(ResourceLocation.parse(id), structure));
        return registry;
    }

    static RegistryAccess.Frozen access(Registry<Structure> registry) {
        return RegistryAccess.of(Map.of(Registries.STRUCTURE, registry));
    }

    /**
     * Every id gets the same 4 by 4 structure. Registration follows HashMap iteration order, not
     * the order of ids.
     */
    static MinecraftServer server(String... ids) {
        Map<String, Structure> structures = new HashMap<>();
        for (String id : ids) {
            structures.put(id, structure(4, 4));
        }
        return new MinecraftServer(access(registry(structures)));
    }

    static ServerLevel level(ChunkGenerator generator, ResourceKey<Level> dimension, Map<String, CompoundTag> files) {
        // Each level gets its own RandomState and a data storage backed by the given map.
        return new ServerLevel(dimension, generator, new RandomState(), MIN_Y, HEIGHT, new DimensionDataStorage(files));
    }

    /**
     * A round island of stone from bottom to top, with water of the given depth on it.
     */
    record Island(int x, int z, int radius, int bottom, int top, int water) {
    }

    static final class Islands extends ChunkGenerator {
        private final List<Island> islands;
        /**
         * Counts every getBaseColumn call; being atomic, it loses no counts when columns are read
         * from several threads.
         */
        final AtomicInteger columnsRead = new AtomicInteger();

        Islands(Island... islands) {
            super(new BiomeSource() {
                @Override
                public Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler) {
                    return Holder.direct(PLAINS);
                }
            });
            // List.of copies the varargs array. With no islands, every column is air.
            this.islands = List.of(islands);
        }

        @Override
        public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor height, RandomState randomState) {
            columnsRead.incrementAndGet();
            BlockState[] column = new BlockState[height.getHeight()];
            Arrays.fill(column, Blocks.AIR.defaultBlockState());
            for (Island island : islands) {
                // Squared distances are computed in long: a column 50,000 blocks from the centre
                // squares to 2.5 billion, which would overflow int.
                if ((long) (x - island.x) * (x - island.x) + (long) (z - island.z) * (z - island.z) <= (long) island.radius * island.radius) {
                    for (int y = island.bottom; y <= island.top + island.water; y++) {
                        // Where islands overlap, the later one in the list wins in that column.
                        column[y - height.getMinBuildHeight()] = (y <= island.top ? Blocks.STONE : Blocks.WATER).defaultBlockState();
                    }
                }
            }
            return new NoiseColumn(height.getMinBuildHeight(), column);
        }
    }
}
