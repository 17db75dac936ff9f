// Stand-in for Minecraft 1.21.1: the server, as far as its registries.
package net.minecraft.server;

import net.minecraft.core.RegistryAccess;

public class MinecraftServer {
    private final RegistryAccess.Frozen registryAccess;

    public MinecraftServer(RegistryAccess.Frozen registryAccess) {
        this.registryAccess = registryAccess;
    }

    public RegistryAccess.Frozen registryAccess() {
        return registryAccess;
    }
}
