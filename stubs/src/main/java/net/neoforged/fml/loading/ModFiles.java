// Stand-in for NeoForge 21.1's mod discovery: reads the values of one key in the [[table]] entries
// of every META-INF/neoforge.mods.toml on the class path.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ModFiles {
    /**
     * Only double-quoted single-line values match, unlike the full TOML parsing NeoForge does, so
     * arrays, single-quoted or multi-line strings and dotted keys are skipped.
     */
    private static final Pattern ENTRY = Pattern.compile("^\\s*(\\w+)\\s*=\\s*\"([^\"]*)\"");

    private ModFiles() {
    }

    public static List<String> values(String table, String key) {
        List<String> values = new ArrayList<>();
        try {
            for (URL url : Collections.list(ClassLoader.getSystemClassLoader().getResources("META-INF/neoforge.mods.toml"))) {
                String current = "";
                try (InputStream input = url.openStream()) {
                    for (String line : new String(input.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                        if (line.trim().startsWith("[")) {
                            current = line.trim();
                            continue;
                        }
                        Matcher matcher = ENTRY.matcher(line);
                        if (current.equals("[[" + table + "]]") && matcher.find() && matcher.group(1).equals(key)) {
                            values.add(matcher.group(2));
                        }
                    }
                }
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        return values;
    }
}
