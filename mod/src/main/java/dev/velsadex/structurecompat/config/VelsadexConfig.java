/*
 * Loads a JSON configuration file from the mod config directory and turns it into a GlobalConfig
 * and per-structure StructureProfile values for the rest of the mod. load() creates the file from
 * a bundled template when it is missing, then reads it and adds any missing schema keys.
 * completeGeneratedConfig(RegistryAccess) must run after load(); for a file created from the
 * template, it rewrites the file with one expanded section per registered structure. Per-structure
 * values are layered: values inferred from the structure id, then the "defaults" section, then
 * that structure's own section. Parsed state lives in the volatile root and global fields and in a
 * profile cache that is cleared whenever root is replaced.
 */
package dev.velsadex.structurecompat.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import dev.velsadex.structurecompat.VelsadexStructureCompat;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.loading.FMLPaths;

public final class VelsadexConfig {
    /**
     * Pretty printing keeps the written file readable by hand. With HTML escaping off, characters
     * such as < and = in string values are written as-is instead of as unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * Resolved once when the class initialises; write() also derives its temporary file name from
     * this path.
     */
    private static final Path PATH = FMLPaths.CONFIGDIR.get().resolve("velsadex_structure_compat.json");
    /**
     * Classpath resource read by bundledTemplate(); when it is absent or its root is not a JSON
     * object, the hardcoded defaults() stand in.
     */
    private static final String TEMPLATE_RESOURCE = "/default-config/velsadex_structure_compat.json";
    /**
     * Top-level flag written into a freshly created file. readFromDisk() turns it into
     * generatedFromTemplate, and completeGeneratedConfig() leaves it out of the file it rewrites,
     * so completion by registry happens once.
     */
    private static final String TEMPLATE_MARKER = "_ascPendingRegistryCompletion";
    /**
     * Top-level flag recording that the one-time Twilight Forest migration in completeSchema() has
     * run. defaults() and completeGeneratedConfig() set it, so their output is never migrated.
     */
    private static final String TWILIGHT_FOREST_DEFAULTS_MARKER = "_ascTwilightForestDisabledByDefault";
    private static final String TWILIGHT_FOREST_NAMESPACE = "twilightforest";
    /**
     * Holds readProfile() results, which are valid only for the current root, so every replacement
     * of root is followed by clear().
     */
    private static final Map<ResourceLocation, StructureProfile> PROFILE_CACHE = new ConcurrentHashMap<>();
    /**
     * Starts as the built-in defaults so that global() and profile() can answer before load()
     * runs. It must stay declared before global, whose initialiser reads it.
     */
    private static volatile JsonObject root = defaults();
    private static volatile GlobalConfig global = readGlobal(root.getAsJsonObject("global"));
    /**
     * True from the moment a file is created from the template, or a file still carrying
     * TEMPLATE_MARKER is read, until completeGeneratedConfig() succeeds.
     */
    private static volatile boolean generatedFromTemplate;

    private VelsadexConfig() {}

    /**
     * Must run before completeGeneratedConfig(). Any failure, including a file whose root is not a
     * JSON object, leaves the built-in defaults in effect for the session.
     */
    public static synchronized void load() {
        try {
            Files.createDirectories(PATH.getParent());
            if (Files.notExists(PATH)) {
                JsonObject template = bundledTemplate();
                // The marker is stored in the file, not only in memory, so a restart before the
                // registry is available still triggers completion.
                put(template, TEMPLATE_MARKER, true);
                write(template);
                generatedFromTemplate = true;
                VelsadexStructureCompat.LOGGER.info("Создан полный шаблон конфигурации ASC: {}", PATH);
            }
            // A newly written template goes through the same parse and schema completion as an
            // existing file.
            readFromDisk();
            VelsadexStructureCompat.LOGGER.info("Загружена конфигурация ASC: {}", PATH);
        } catch (Exception e) {
            // Every piece of derived state is reset together, so root, global() and profile()
            // never mix old and default values.
            root = defaults();
            global = readGlobal(root.getAsJsonObject("global"));
            PROFILE_CACHE.clear();
            VelsadexStructureCompat.LOGGER.error(
                    "Не удалось загрузить {}; используются встроенные настройки", PATH, e);
        }
    }

    /**
     * Needs the structure registry, so it is called after load(), and it returns at once unless
     * the loaded file came from the template. The rewritten file holds global, defaults, the
     * Twilight Forest marker and one section per registered structure. Other top-level entries,
     * such as TEMPLATE_MARKER or sections for ids missing from the registry, are not carried over.
     */
    public static synchronized void completeGeneratedConfig(RegistryAccess access) {
        if (!generatedFromTemplate) {
            return;
        }
        try {
            JsonObject template = bundledTemplate();
            JsonObject completed = new JsonObject();
            // Template values go underneath the user's: a key present in the file wins, and a key
            // found only in the template is added.
            completed.add("global", copy(object(root, "global"), object(template, "global")));
            completed.add("defaults", copy(object(root, "defaults"), object(template, "defaults")));
            put(completed, TWILIGHT_FOREST_DEFAULTS_MARKER, true);
            // Sorting by the full id string keeps the section order of the written file stable
            // between runs; for example, "a:z" comes before "b:a".
            List<ResourceLocation> keys = new ArrayList<>(access.registryOrThrow(Registries.STRUCTURE).keySet());
            keys.sort(Comparator.comparing(ResourceLocation::toString));
            for (ResourceLocation key : keys) {
                StructureMode mode = inferMode(key.getPath());
                UndergroundPlacement placement = inferUndergroundPlacement(key, mode);
                GenerationStrategy strategy = inferGenerationStrategy(key);
                JsonObject profile = profileDefaults(mode, placement, strategy);
                JsonObject builtIn = object(template, key.toString());
                JsonObject override = object(root, key.toString());
                // The layers here are inferred values, then the "defaults" section, then the
                // bundled template's section, then the user's own section, as in readProfile, so
                // the written profile keeps the values that applied before completion.
                merge(profile, object(completed, "defaults"));
                merge(profile, builtIn);
                merge(profile, override);
                // Only the user's own section is checked. An "enabled": true there keeps a
                // Twilight Forest structure on, while the same value coming from the template or
                // from defaults does not.
                if (isTwilightForest(key) && !override.has("enabled")) {
                    put(profile, "enabled", false);
                }
                completed.add(key.toString(), profile);
            }
            // The file is written before root is replaced. If writing throws, the catch leaves
            // root, global and the flag unchanged, so a later call can retry.
            write(completed);
            root = completed;
            // global is re-read from the completed section, which now also holds any keys found
            // only in the template.
            global = readGlobal(object(root, "global"));
            PROFILE_CACHE.clear();
            generatedFromTemplate = false;
            VelsadexStructureCompat.LOGGER.info(
                    "Конфигурация ASC дополнена по реестру: {} структур", keys.size());
        } catch (Exception e) {
            VelsadexStructureCompat.LOGGER.error(
                    "Не удалось дополнить автоматически созданную конфигурацию ASC", e);
        }
    }

    /**
     * Unlocked read of the volatile field; this class replaces the record as a whole and never
     * changes it in place.
     */
    public static GlobalConfig global() { return global; }

    /**
     * The profile is built from the current root on the first request for each id. Later calls
     * return the cached profile until load() or completion clears the cache.
     */
    public static StructureProfile profile(ResourceLocation key) {
        return PROFILE_CACHE.computeIfAbsent(key, VelsadexConfig::readProfile);
    }

    /**
     * Throws on I/O or parse failure and leaves the fallback handling to load().
     */
    private static void readFromDisk() throws IOException {
        var parsed = JsonParser.parseString(Files.readString(PATH, StandardCharsets.UTF_8));
        if (!parsed.isJsonObject()) {
            throw new IOException("корневой элемент должен быть JSON-объектом");
        }
        root = parsed.getAsJsonObject();
        // The OR keeps a flag already set by load() or by an earlier read; a file without the
        // marker never clears it.
        generatedFromTemplate = generatedFromTemplate || bool(root, TEMPLATE_MARKER, false);
        // Schema additions are written back at once, so the file on disk matches what was read
        // from it.
        if (completeSchema(root)) {
            write(root);
        }
        global = readGlobal(object(root, "global"));
        PROFILE_CACHE.clear();
    }

    /**
     * Returns whether json changed. It adds verticalSupports false to defaults and to each
     * structure section that lacks it, where a structure section is any top-level object whose key
     * is not global or defaults and does not begin with an underscore. On a file without the
     * marker, it also sets enabled false in each twilightforest: section.
     */
    private static boolean completeSchema(JsonObject json) {
        boolean changed = false;
        JsonObject defaults = object(json, "defaults");
        if (!defaults.has("verticalSupports")) {
            put(defaults, "verticalSupports", false);
            // object() returns a detached empty object when defaults is absent or not an object,
            // so the object must be attached again for the new key to reach the file.
            json.add("defaults", defaults);
            changed = true;
        }
        // A missing or unreadable marker means the migration has not run. The migration then
        // overrides even an explicit "enabled": true, unlike the layering in readProfile(), which
        // respects it.
        boolean migrateTwilightForest = !bool(json, TWILIGHT_FOREST_DEFAULTS_MARKER, false);
        for (var entry : json.entrySet()) {
            String key = entry.getKey();
            if ("global".equals(key) || "defaults".equals(key) || key.startsWith("_")
                    || !entry.getValue().isJsonObject()) {
                continue;
            }
            JsonObject section = entry.getValue().getAsJsonObject();
            if (!section.has("verticalSupports")) {
                put(section, "verticalSupports", false);
                changed = true;
            }
            if (migrateTwilightForest && key.startsWith(TWILIGHT_FOREST_NAMESPACE + ":")) {
                put(section, "enabled", false);
                changed = true;
            }
        }
        // Setting the marker makes this a one-time step: a later run sees it and leaves Twilight
        // Forest sections the user re-enabled alone.
        if (migrateTwilightForest) {
            put(json, TWILIGHT_FOREST_DEFAULTS_MARKER, true);
            changed = true;
        }
        return changed;
    }

    private static void write(JsonObject json) throws IOException {
        // Writing to a sibling file first means a failed write leaves the previous file intact.
        Path temporary = PATH.resolveSibling(PATH.getFileName() + ".tmp");
        Files.writeString(temporary, GSON.toJson(json), StandardCharsets.UTF_8);
        try {
            // With an atomic replace, a reader sees either the old file or the complete new one.
            // The plain move is the fallback for file systems that cannot move atomically.
            Files.move(temporary, PATH,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(temporary, PATH, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Never throws. A missing resource, a non-object root or any read failure yields defaults(),
     * and only the read failure is logged.
     */
    private static JsonObject bundledTemplate() {
        try (InputStream stream = VelsadexConfig.class.getResourceAsStream(TEMPLATE_RESOURCE)) {
            if (stream == null) return defaults();
            var template = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
            return template.isJsonObject() ? template.getAsJsonObject() : defaults();
        } catch (Exception e) {
            VelsadexStructureCompat.LOGGER.warn(
                    "Не удалось прочитать встроенный полный шаблон ASC; используется базовый шаблон", e);
            return defaults();
        }
    }

    /**
     * Returns a new object with fallback's top-level keys, each replaced by preferred's where both
     * have it; nested objects are replaced whole, not merged.
     */
    private static JsonObject copy(JsonObject preferred, JsonObject fallback) {
        JsonObject copy = new JsonObject();
        merge(copy, fallback);
        merge(copy, preferred);
        return copy;
    }

    /**
     * Each layer replaces top-level keys. Because profileDefaults supplies every key, the
     * fallbacks in the reads below apply only when a value cannot be read as the needed type.
     * Example with the built-in defaults: minecraft:mineshaft gets minRadius 18 by inference, 10
     * from defaults, then 18 again from its own section.
     */
    private static StructureProfile readProfile(ResourceLocation key) {
        StructureMode fallback = inferMode(key.getPath());
        UndergroundPlacement fallbackPlacement = inferUndergroundPlacement(key, fallback);
        GenerationStrategy strategy = inferGenerationStrategy(key);
        JsonObject profile = profileDefaults(fallback, fallbackPlacement, strategy);
        JsonObject override = object(root, key.toString());
        merge(profile, object(root, "defaults"));
        merge(profile, override);
        if (isTwilightForest(key) && !override.has("enabled")) {
            put(profile, "enabled", false);
        }

        // StructureMode.parse gets the inferred mode as its fallback. The mode-dependent fallbacks
        // below follow the parsed mode, while the values layered in by profileDefaults followed
        // the inferred one.
        StructureMode mode = StructureMode.parse(string(profile, "mode", "auto"), fallback);
        // Only the underground mode reads undergroundPlacement; every other mode gets CONTAINED
        // whatever the file says.
        UndergroundPlacement placement = mode == StructureMode.UNDERGROUND
                ? UndergroundPlacement.parse(string(profile, "undergroundPlacement", "auto"), inferUndergroundPlacement(key, mode))
                : UndergroundPlacement.CONTAINED;
        // Chance and percentage values are clamped to 0..1 and integers to fixed ranges; for
        // example, minDepth 0 becomes 1 and verticalOffset 100 becomes 64. The four weights are
        // read unclamped.
        return new StructureProfile(
                bool(profile, "enabled", true),
                clamp(number(profile, "chanceMultiplier", 1.0), 0.0, 1.0),
                mode, placement,
                GenerationStrategy.parse(string(profile, "generationStrategy", "auto"), strategy),
                bool(profile, "verticalSupports", false),
                integer(profile, "minRadius", mode == StructureMode.UNDERGROUND ? 18 : 16, 0, 2048),
                integer(profile, "minDepth", mode == StructureMode.UNDERGROUND ? 14 : 6, 1, 384),
                integer(profile, "minSurfaceArea", 300, 0, 20_000_000),
                percent(profile, "minSolidPercent", 0.25),
                percent(profile, "minStonePercent", mode == StructureMode.UNDERGROUND ? 0.25 : 0.0),
                percent(profile, "minFreeSpace", mode == StructureMode.SURFACE ? 0.10 : 0.0),
                integer(profile, "minWaterDepth", mode == StructureMode.AQUATIC ? 1 : 0, 0, 384),
                percent(profile, "minWaterCoverage", mode == StructureMode.AQUATIC ? 0.02 : 0.0),
                percent(profile, "minFootprintCoverage", defaultFootprintCoverage(mode, placement)),
                integer(profile, "maxSurfaceVariation", 14, 0, 128),
                AquaticPlacement.parse(string(profile, "aquaticPlacement", "floor")),
                integer(profile, "verticalOffset", 0, -64, 64),
                integer(profile, "horizontalMargin", 2, 0, 128),
                integer(profile, "verticalMargin", mode == StructureMode.UNDERGROUND ? 2 : 0, 0, 128),
                number(profile, "sizeWeight", 0.38),
                number(profile, "distanceWeight", 0.12),
                number(profile, "thicknessWeight", 0.32),
                number(profile, "freeSpaceWeight", 0.18)
        );
    }

    /**
     * Each integer is clamped into its range, so "searchRadius": 5000 yields 1024 and
     * "sampleStep": 1 yields 2. An unreadable or missing value yields the default, so the empty
     * object that object() returns for a missing section gives all defaults.
     */
    private static GlobalConfig readGlobal(JsonObject json) {
        int columnBudget = integer(json, "maxColumnCacheEntries", 786_432, 8_192, 2_097_152);
        return new GlobalConfig(
                bool(json, "enabled", true),
                integer(json, "searchRadius", 128, 16, 1024),
                integer(json, "maxRelocationChunks", 8, 1, 8),
                integer(json, "cacheRadius", 128, 16, 256),
                integer(json, "maxAttempts", 32, 1, 256),
                integer(json, "sampleStep", 8, 2, 64),
                integer(json, "maxSampleColumns", 8192, 64, 16384),
                integer(json, "validationStep", 4, 2, 32),
                integer(json, "maxValidationColumns", 4096, 32, 8192),
                integer(json, "verticalConnectionTolerance", 16, 0, 64),
                integer(json, "maxAnchorsPerIsland", 12, 1, 32),
                integer(json, "maxCacheEntries", 64, 4, 2048),
                columnBudget,
                integer(json, "maxColumnCacheMemoryMb", 384, 32, 512),
                string(json, "fallback", "skip"),
                bool(json, "logDecisions", false));
    }

    /**
     * Substring checks run in priority order: "beached" beats the aquatic words, and aquatic beats
     * underground. So a path holding both "shipwreck" and "beached" is SURFACE, and one holding
     * "ocean" and "dungeon" is AQUATIC. An unmatched path, including an empty one, is SURFACE; the
     * namespace is ignored.
     */
    private static StructureMode inferMode(String path) {
        String value = path.toLowerCase(Locale.ROOT);
        if (value.contains("beached")) return StructureMode.SURFACE;
        if (containsAny(value, Set.of("ocean", "monument", "underwater", "shipwreck", "sunken"))) {
            return StructureMode.AQUATIC;
        }
        if (containsAny(value, Set.of("mineshaft", "stronghold", "ancient_city", "trial_chamber",
                "underground", "catacomb", "cavern", "dungeon", "crypt", "tomb", "buried_treasure", "vault"))) {
            return StructureMode.UNDERGROUND;
        }
        return StructureMode.SURFACE;
    }

    /**
     * "mineshaft" is tested before "stronghold", so a path holding both words is RELAXED.
     */
    private static UndergroundPlacement inferUndergroundPlacement(ResourceLocation key, StructureMode mode) {
        if (mode != StructureMode.UNDERGROUND) return UndergroundPlacement.CONTAINED;
        String path = key.getPath().toLowerCase(Locale.ROOT);
        if (path.contains("mineshaft")) return UndergroundPlacement.RELAXED;
        if (path.contains("stronghold")) return UndergroundPlacement.MANDATORY;
        return UndergroundPlacement.CONTAINED;
    }

    /**
     * Chooses GENERATE_THEN_TRANSLATE for any id in the bettermineshafts namespace and for
     * minecraft:buried_treasure alone; all other ids get AUTO.
     */
    private static GenerationStrategy inferGenerationStrategy(ResourceLocation key) {
        if ("bettermineshafts".equals(key.getNamespace())) return GenerationStrategy.GENERATE_THEN_TRANSLATE;
        if ("minecraft".equals(key.getNamespace()) && "buried_treasure".equals(key.getPath())) {
            return GenerationStrategy.GENERATE_THEN_TRANSLATE;
        }
        return GenerationStrategy.AUTO;
    }

    private static boolean isTwilightForest(ResourceLocation key) {
        return TWILIGHT_FOREST_NAMESPACE.equals(key.getNamespace());
    }

    /**
     * Returns true as soon as any fragment occurs anywhere in value; the set's order does not
     * affect the result.
     */
    private static boolean containsAny(String value, Set<String> fragments) {
        return fragments.stream().anyMatch(value::contains);
    }

    /**
     * Built-in configuration used at class initialisation, after a failed load, and in place of an
     * unusable bundled template. Its defaults section sets every profile key, so for a structure
     * without its own section these values replace the inferred ones; for example, minRadius
     * becomes 10 instead of 16 or 18.
     */
    private static JsonObject defaults() {
        JsonObject json = new JsonObject();
        put(json, TWILIGHT_FOREST_DEFAULTS_MARKER, true);
        JsonObject global = new JsonObject();
        put(global, "enabled", true);
        put(global, "searchRadius", 128);
        put(global, "maxRelocationChunks", 8);
        put(global, "cacheRadius", 128);
        put(global, "maxAttempts", 32);
        put(global, "sampleStep", 8);
        put(global, "maxSampleColumns", 8192);
        put(global, "validationStep", 4);
        put(global, "maxValidationColumns", 4096);
        put(global, "verticalConnectionTolerance", 16);
        put(global, "maxAnchorsPerIsland", 12);
        put(global, "maxCacheEntries", 64);
        put(global, "maxColumnCacheEntries", 786432);
        put(global, "maxColumnCacheMemoryMb", 384);
        put(global, "fallback", "skip");
        put(global, "logDecisions", false);
        json.add("global", global);

        JsonObject defaults = new JsonObject();
        put(defaults, "enabled", true);
        put(defaults, "chanceMultiplier", 1.0);
        put(defaults, "mode", "auto");
        put(defaults, "undergroundPlacement", "auto");
        put(defaults, "generationStrategy", "auto");
        put(defaults, "verticalSupports", false);
        put(defaults, "minRadius", 10);
        put(defaults, "minDepth", 5);
        put(defaults, "minSurfaceArea", 160);
        put(defaults, "minSolidPercent", 0.18);
        put(defaults, "minStonePercent", 0.0);
        put(defaults, "minFreeSpace", 0.06);
        put(defaults, "minWaterDepth", 0);
        put(defaults, "minWaterCoverage", 0.0);
        put(defaults, "minFootprintCoverage", 0.60);
        put(defaults, "maxSurfaceVariation", 14);
        put(defaults, "aquaticPlacement", "floor");
        put(defaults, "verticalOffset", 0);
        put(defaults, "horizontalMargin", 2);
        put(defaults, "verticalMargin", 1);
        put(defaults, "sizeWeight", 0.38);
        put(defaults, "distanceWeight", 0.12);
        put(defaults, "thicknessWeight", 0.32);
        put(defaults, "freeSpaceWeight", 0.18);
        json.add("defaults", defaults);

        // Each section sets only the keys passed to undergroundProfile(); the remaining keys come
        // from the lower layers when profiles are built.
        json.add("minecraft:mineshaft", undergroundProfile("relaxed", 18, 14, 0.26, 1, 1));
        json.add("minecraft:mineshaft_mesa", undergroundProfile("relaxed", 18, 14, 0.26, 1, 1));
        json.add("minecraft:stronghold", undergroundProfile("mandatory", 24, 24, 0.90, 2, 2));
        json.add("minecraft:ancient_city", undergroundProfile("contained", 30, 24, 0.86, 2, 3));
        json.add("minecraft:trial_chambers", undergroundProfile("contained", 22, 20, 0.82, 2, 2));

        // Matches inferGenerationStrategy(), which gives this id the same strategy when no section
        // exists.
        JsonObject buriedTreasure = undergroundProfile("contained", 6, 5, 0.78, 1, 1);
        put(buriedTreasure, "generationStrategy", "generate_then_translate");
        json.add("minecraft:buried_treasure", buriedTreasure);

        // Its path also contains "monument", which inferMode() maps to AQUATIC, so the explicit
        // mode agrees with the inferred one.
        JsonObject monument = new JsonObject();
        put(monument, "mode", "aquatic");
        put(monument, "minRadius", 28);
        put(monument, "minDepth", 7);
        put(monument, "minWaterDepth", 1);
        put(monument, "minWaterCoverage", 0.02);
        put(monument, "minFootprintCoverage", 0.36);
        put(monument, "aquaticPlacement", "floor");
        json.add("minecraft:monument", monument);
        return json;
    }

    /**
     * Builds the values that follow from the id alone, the bottom layer in readProfile() and
     * completeGeneratedConfig(). It writes every key readProfile() reads, with numbers equal to
     * readProfile()'s fallbacks for the same mode and placement.
     */
    private static JsonObject profileDefaults(
            StructureMode mode, UndergroundPlacement placement, GenerationStrategy strategy) {
        JsonObject json = new JsonObject();
        put(json, "enabled", true);
        put(json, "chanceMultiplier", 1.0);
        // Enum names are lowercased, so UNDERGROUND becomes "underground", the spelling the
        // sections use.
        put(json, "mode", mode.name().toLowerCase(Locale.ROOT));
        put(json, "undergroundPlacement", placement.name().toLowerCase(Locale.ROOT));
        put(json, "generationStrategy", strategy.name().toLowerCase(Locale.ROOT));
        put(json, "verticalSupports", false);
        put(json, "minRadius", mode == StructureMode.UNDERGROUND ? 18 : 16);
        put(json, "minDepth", mode == StructureMode.UNDERGROUND ? 14 : 6);
        put(json, "minSurfaceArea", 300);
        put(json, "minSolidPercent", 0.25);
        put(json, "minStonePercent", mode == StructureMode.UNDERGROUND ? 0.25 : 0.0);
        put(json, "minFreeSpace", mode == StructureMode.SURFACE ? 0.10 : 0.0);
        put(json, "minWaterDepth", mode == StructureMode.AQUATIC ? 1 : 0);
        put(json, "minWaterCoverage", mode == StructureMode.AQUATIC ? 0.02 : 0.0);
        put(json, "minFootprintCoverage", defaultFootprintCoverage(mode, placement));
        put(json, "maxSurfaceVariation", 14);
        put(json, "aquaticPlacement", "floor");
        put(json, "verticalOffset", 0);
        put(json, "horizontalMargin", 2);
        put(json, "verticalMargin", mode == StructureMode.UNDERGROUND ? 2 : 0);
        put(json, "sizeWeight", 0.38);
        put(json, "distanceWeight", 0.12);
        put(json, "thicknessWeight", 0.32);
        put(json, "freeSpaceWeight", 0.18);
        return json;
    }

    /**
     * Builds a partial section; for example, the stronghold call passes mandatory, 24, 24, 0.90,
     * 2, 2.
     */
    private static JsonObject undergroundProfile(String placement, int radius, int depth, double footprint,
                                                 int horizontalMargin, int verticalMargin) {
        JsonObject json = new JsonObject();
        put(json, "mode", "underground");
        put(json, "undergroundPlacement", placement);
        put(json, "minRadius", radius);
        put(json, "minDepth", depth);
        put(json, "minFootprintCoverage", footprint);
        put(json, "horizontalMargin", horizontalMargin);
        put(json, "verticalMargin", verticalMargin);
        return json;
    }

    /**
     * Example: UNDERGROUND gives 0.26 with RELAXED, 0.90 with MANDATORY and 0.80 with CONTAINED or
     * AUTO; AQUATIC gives 0.36 and SURFACE 0.56. The switch expression has no default, so any
     * constant added to UndergroundPlacement needs a case here.
     */
    private static double defaultFootprintCoverage(StructureMode mode, UndergroundPlacement placement) {
        if (mode == StructureMode.UNDERGROUND) {
            return switch (placement) {
                case RELAXED -> 0.26;
                case MANDATORY -> 0.90;
                case CONTAINED, AUTO -> 0.80;
            };
        }
        return mode == StructureMode.AQUATIC ? 0.36 : 0.56;
    }

    /**
     * Each overload replaces any value already stored under key.
     */
    private static void put(JsonObject json, String key, boolean value) { json.add(key, new JsonPrimitive(value)); }
    private static void put(JsonObject json, String key, int value) { json.add(key, new JsonPrimitive(value)); }
    private static void put(JsonObject json, String key, double value) { json.add(key, new JsonPrimitive(value)); }
    private static void put(JsonObject json, String key, String value) { json.add(key, new JsonPrimitive(value)); }

    /**
     * Top-level keys of source replace those of target. Values are deep-copied, so later puts on
     * target, such as the Twilight Forest override, never alter root or the template.
     */
    private static void merge(JsonObject target, JsonObject source) {
        for (var entry : source.entrySet()) {
            target.add(entry.getKey(), entry.getValue().deepCopy());
        }
    }

    /**
     * Never returns null. For a missing or non-object value it returns a new empty object that is
     * not attached to json, so writes to it are lost unless it is added back.
     */
    private static JsonObject object(JsonObject json, String key) {
        JsonElement element = json.get(key);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
    }

    /**
     * A wrong-typed value falls back instead of throwing; for example, an object stored under the
     * key makes getAsBoolean throw, and fallback is returned.
     */
    private static boolean bool(JsonObject json, String key, boolean fallback) {
        try {
            return json.has(key) ? json.get(key).getAsBoolean() : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Only values read from json are clamped; the fallback is returned as given. Example with
     * range 16..1024: 5000 becomes 1024 and 3 becomes 16, while "abc" gives the fallback because
     * getAsInt throws.
     */
    private static int integer(JsonObject json, String key, int fallback, int minimum, int maximum) {
        try {
            return json.has(key) ? Math.max(minimum, Math.min(maximum, json.get(key).getAsInt())) : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * The result is unbounded; callers that need a range pass it through clamp() or percent().
     */
    private static double number(JsonObject json, String key, double fallback) {
        try {
            return json.has(key) ? json.get(key).getAsDouble() : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Example: 1.5 becomes 1.0 and -0.2 becomes 0.0; the fallback goes through the same clamp.
     */
    private static double percent(JsonObject json, String key, double fallback) {
        return clamp(number(json, key, fallback), 0.0, 1.0);
    }

    /**
     * A number 5 reads as the text "5", while an object stored under the key gives the fallback.
     */
    private static String string(JsonObject json, String key, String fallback) {
        try {
            return json.has(key) ? json.get(key).getAsString() : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Example: clamp(1.5, 0.0, 1.0) is 1.0 and clamp(-3, 0.0, 1.0) is 0.0.
     */
    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
