/*
 * Tests the config file over its lifecycle, reading the JSON that VelsadexConfig writes through
 * Host. On construction the template is written and loaded. Loading an older file migrates it
 * once, behind a marker key, and a file that is not an object falls back to default globals.
 * Server start completes a file the mod generated, adding a section per registered id while
 * keeping user values, but leaves a user-written file byte for byte. Further tests check that
 * server stop clears the island and relocation caches, and how profiles take values from
 * inference, defaults and sections, with out-of-range values replaced.
 */
package dev.velsadex.structurecompat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import dev.velsadex.structurecompat.config.GenerationStrategy;
import dev.velsadex.structurecompat.config.StructureMode;
import dev.velsadex.structurecompat.config.StructureProfile;
import dev.velsadex.structurecompat.config.UndergroundPlacement;
import dev.velsadex.structurecompat.config.VelsadexConfig;
import dev.velsadex.structurecompat.island.IslandCache;
import dev.velsadex.structurecompat.island.IslandMap;
import dev.velsadex.structurecompat.world.RelocationIndex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.junit.jupiter.api.Test;

class ConfigTest {
    @Test
    void constructionWritesTheTemplateAndLoadsWhatIsOnDisk() {
        // Removing the file first makes the constructor write the template.
        Host.deleteConfig();
        new VelsadexStructureCompat();
        JsonObject written = Host.config();
        // This marker appears in files the mod wrote itself. The second test shows that completion
        // drops it and that a file without it is not completed.
        assertTrue(written.get("_ascPendingRegistryCompletion").getAsBoolean());
        assertEquals(10, written.getAsJsonObject("defaults").get("minRadius").getAsInt());
        assertEquals("relaxed", written.getAsJsonObject("minecraft:mineshaft").get("undergroundPlacement").getAsString());

        // A file without the migration marker, so loading migrates it.
        Host.writeConfig("""
                {"global": {"maxAttempts": 5}, "defaults": {"minRadius": 12},
                 "minecraft:village_plains": {}, "twilightforest:lich_tower": {"enabled": true}}""");
        VelsadexConfig.load();
        JsonObject migrated = Host.config();
        assertEquals(5, VelsadexConfig.global().maxAttempts());
        // Migration adds verticalSupports false to defaults and to existing sections such as the
        // village.
        assertFalse(migrated.getAsJsonObject("defaults").get("verticalSupports").getAsBoolean());
        assertFalse(migrated.getAsJsonObject("minecraft:village_plains").get("verticalSupports").getAsBoolean());
        // The twilightforest section is switched off although it was enabled, and the marker is
        // added so this happens only once.
        assertFalse(migrated.getAsJsonObject("twilightforest:lich_tower").get("enabled").getAsBoolean());
        assertTrue(migrated.get("_ascTwilightForestDisabledByDefault").getAsBoolean());

        // The migration ran once: a section enabled again by hand stays enabled.
        Host.writeConfig(Host.configText().replace("\"enabled\": false", "\"enabled\": true"));
        VelsadexConfig.load();
        assertTrue(VelsadexConfig.profile(ResourceLocation.parse("twilightforest:lich_tower")).enabled());

        // Valid JSON but not an object, so the globals come back as 32 attempts and 8 relocation
        // chunks.
        Host.writeConfig("[1, 2]");
        VelsadexConfig.load();
        assertEquals(32, VelsadexConfig.global().maxAttempts());
        assertEquals(8, VelsadexConfig.global().maxRelocationChunks());
    }

    @Test
    void serverStartCompletesAGeneratedFileAndLeavesAUserFileAlone() {
        // Host constructs the mod only once, so its event handlers are registered once across all
        // tests.
        Host.startMod();
        Host.deleteConfig();
        // Load with no file present writes a fresh template, which still carries the
        // pending-completion marker.
        VelsadexConfig.load();
        JsonObject generated = Host.config();
        JsonObject village = new JsonObject();
        village.addProperty("minRadius", 40);
        generated.add("minecraft:village_plains", village);
        // A user edit to the generated file; the marker stays, so server start will still complete
        // it.
        Host.writeConfig(generated.toString());
        VelsadexConfig.load();

        NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(Host.server("minecraft:village_plains", "minecraft:mineshaft",
                "minecraft:monument", "minecraft:buried_treasure", "twilightforest:hedge_maze")));
        JsonObject completed = Host.config();
        List<String> ids = new ArrayList<>(completed.keySet());
        // The keys are exactly these: global, defaults and the twilightforest marker, then one
        // section per registered id in alphabetical order. The pending marker is gone.
        assertEquals(List.of("global", "defaults", "_ascTwilightForestDisabledByDefault", "minecraft:buried_treasure",
                "minecraft:mineshaft", "minecraft:monument", "minecraft:village_plains", "twilightforest:hedge_maze"), ids);
        // Completion keeps the user's minRadius 40 instead of overwriting it.
        assertEquals(40, completed.getAsJsonObject("minecraft:village_plains").get("minRadius").getAsInt());
        assertEquals(StructureMode.SURFACE, VelsadexConfig.profile(ResourceLocation.parse("minecraft:village_plains")).mode());
        assertEquals("relaxed", completed.getAsJsonObject("minecraft:mineshaft").get("undergroundPlacement").getAsString());
        // The inferred values differ by id: relaxed for the mineshaft, aquatic for the monument,
        // generate_then_translate for the buried treasure.
        assertEquals("aquatic", completed.getAsJsonObject("minecraft:monument").get("mode").getAsString());
        assertEquals("generate_then_translate",
                completed.getAsJsonObject("minecraft:buried_treasure").get("generationStrategy").getAsString());
        assertFalse(completed.getAsJsonObject("twilightforest:hedge_maze").get("enabled").getAsBoolean());
        // The disabled twilightforest section still resolves minRadius 10 from the defaults.
        assertEquals(10, VelsadexConfig.profile(ResourceLocation.parse("twilightforest:hedge_maze")).minRadius());
        assertEquals(40, VelsadexConfig.profile(ResourceLocation.parse("minecraft:village_plains")).minRadius());

        // No pending marker, so server start must leave this text unchanged.
        Host.writeConfig("""
                {"_ascTwilightForestDisabledByDefault": true, "global": {}, "defaults": {"verticalSupports": true}}""");
        VelsadexConfig.load();
        String userFile = Host.configText();
        NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(Host.server("minecraft:village_plains")));
        assertEquals(userFile, Host.configText());
    }

    @Test
    void serverStopClearsTheIslandAndRelocationCaches() {
        Host.startMod();
        Host.Islands terrain = new Host.Islands(new Host.Island(0, 0, 20, 60, 70, 0));
        RandomState randomState = new RandomState();
        var level = Host.level(terrain, Level.OVERWORLD, new HashMap<>());
        IslandMap first = IslandCache.get(terrain, randomState, level, new ChunkPos(0, 0), 1L, VelsadexConfig.global());
        // The same arguments return the same cached map until the server stops.
        assertSame(first, IslandCache.get(terrain, randomState, level, new ChunkPos(0, 0), 1L, VelsadexConfig.global()));
        RelocationIndex.registerRuntime("minecraft:overworld", RelocationIndex.Entry.of(
                ResourceLocation.parse("minecraft:village_plains"), new ChunkPos(0, 0), new BoundingBox(0, 60, 0, 8, 70, 8)));

        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(Host.server()));
        assertTrue(RelocationIndex.recordsFor("minecraft:overworld", new ChunkPos(0, 0)).isEmpty());
        // After the stop, the same arguments build a new map.
        assertNotSame(first, IslandCache.get(terrain, randomState, level, new ChunkPos(0, 0), 1L, VelsadexConfig.global()));
    }

    @Test
    void profilesLayerInferredValuesDefaultsAndSectionsAndClampNumbers() {
        // Each numeric setting here is out of range or of the wrong type in some layer.
        Host.writeConfig("""
                {"_ascTwilightForestDisabledByDefault": true,
                 "global": {"maxRelocationChunks": 20, "searchRadius": 2, "fallback": "vanilla"},
                 "defaults": {"minRadius": 12, "minDepth": 9, "chanceMultiplier": 3.5, "horizontalMargin": 900},
                 "minecraft:ancient_city": {"minDepth": 30, "minRadius": "wide", "minSolidPercent": -1}}""");
        VelsadexConfig.load();
        // The values given, 20 relocation chunks and search radius 2, come back as 8 and 16.
        assertEquals(8, VelsadexConfig.global().maxRelocationChunks());
        assertEquals(16, VelsadexConfig.global().searchRadius());
        assertEquals("vanilla", VelsadexConfig.global().fallback());

        StructureProfile city = VelsadexConfig.profile(ResourceLocation.parse("minecraft:ancient_city"));
        assertEquals(StructureMode.UNDERGROUND, city.mode());
        assertEquals(UndergroundPlacement.CONTAINED, city.undergroundPlacement());
        assertEquals(GenerationStrategy.AUTO, city.generationStrategy());
        assertEquals(30, city.minDepth());
        // minRadius "wide" is not a number and yields 18, not the defaults' 12, while the
        // section's minDepth 30 overrides the defaults' 9.
        assertEquals(18, city.minRadius());
        // The section's -1 becomes 0.0, the defaults' 3.5 chance multiplier becomes 1.0, and
        // margin 900 becomes 128.
        assertEquals(0.0, city.minSolidPercent());
        assertEquals(1.0, city.chanceMultiplier());
        assertEquals(128, city.horizontalMargin());
        assertEquals(0.25, city.minStonePercent());

        StructureProfile village = VelsadexConfig.profile(ResourceLocation.parse("minecraft:village_plains"));
        assertEquals(StructureMode.SURFACE, village.mode());
        // The village has no section, so it takes minRadius 12 and minDepth 9 from the defaults.
        assertEquals(12, village.minRadius());
        assertEquals(9, village.minDepth());
    }
}
