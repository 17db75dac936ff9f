/*
 * Registers the mod, loads its config when constructed, and subscribes this instance to the
 * NeoForge event bus so it can reset per-server state. Before a server starts, the generated
 * config is completed against that server's registries and reloaded, and the island cache and the
 * relocation runtime index are cleared. Both are cleared again once the server stops, so nothing
 * carries over into the next world.
 */
package dev.velsadex.structurecompat;

import com.mojang.logging.LogUtils;

import dev.velsadex.structurecompat.config.VelsadexConfig;
import dev.velsadex.structurecompat.island.IslandCache;
import dev.velsadex.structurecompat.world.RelocationIndex;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.slf4j.Logger;

@Mod(VelsadexStructureCompat.MOD_ID)
public final class VelsadexStructureCompat {
    public static final String MOD_ID = "velsadex_structure_compat";
    public static final Logger LOGGER = LogUtils.getLogger();

    public VelsadexStructureCompat() {
        VelsadexConfig.load();
        NeoForge.EVENT_BUS.register(this);
    }

    @SubscribeEvent
    public void onServerAboutToStart(ServerAboutToStartEvent event) {
        VelsadexConfig.completeGeneratedConfig(event.getServer().registryAccess());
        // Reloaded after completion so the values in memory reflect whatever the completion step
        // wrote.
        VelsadexConfig.load();
        IslandCache.clear();
        RelocationIndex.clearRuntime();
        LOGGER.info("Velsadex Structure Compatibility 1.0.0g активен");
    }

    @SubscribeEvent
    public void onServerStopped(ServerStoppedEvent event) {
        IslandCache.clear();
        RelocationIndex.clearRuntime();
    }
}
