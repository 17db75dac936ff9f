/*
 * Client-only entry point that registers a config screen factory with the mod container, so
 * NeoForge can open AscConfigScreen with the calling screen as its parent.
 */
package dev.velsadex.structurecompat.client;

import dev.velsadex.structurecompat.VelsadexStructureCompat;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

@Mod(value = VelsadexStructureCompat.MOD_ID, dist = Dist.CLIENT)
public final class AscClient {
    public AscClient(ModContainer container) {
        container.registerExtensionPoint(IConfigScreenFactory.class,
                () -> (modContainer, parent) -> new AscConfigScreen(parent));
    }
}
