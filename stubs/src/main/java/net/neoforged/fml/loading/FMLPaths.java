// Stand-in for NeoForge 21.1: the game's folders. The game dir is the system property fml.gameDir,
// the working directory by default.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR;

    public Path get() {
        Path path = Path.of(System.getProperty("fml.gameDir", ".")).resolve("config").toAbsolutePath();
        try {
            return Files.createDirectories(path);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
