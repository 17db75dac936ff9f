// Stand-in for Minecraft 1.21.1: a component with appended siblings. Translatable text comes from
// assets/<namespace>/lang/en_us.json of minecraft and of every mod on the class path, formatted
// with its arguments; a key with no entry shows as itself, as in Minecraft.
package net.minecraft.network.chat;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.neoforged.fml.loading.ModFiles;

public class MutableComponent implements Component {
    /**
     * Always English, loaded once from the class path; Minecraft follows the chosen language and
     * resource packs.
     */
    private static final Map<String, String> LANGUAGE = loadLanguage();

    private final String text;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String text, String key, Object... args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    public MutableComponent append(String literal) {
        return append(Component.literal(literal));
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    @Override
    public MutableComponent copy() {
        MutableComponent copy = new MutableComponent(text, key, args);
        siblings.forEach(sibling -> copy.append(sibling.copy()));
        return copy;
    }

    @Override
    public String getString() {
        StringBuilder builder = new StringBuilder(text != null ? text : translate());
        siblings.forEach(sibling -> builder.append(sibling.getString()));
        return builder.toString();
    }

    private String translate() {
        String pattern = LANGUAGE.getOrDefault(key, key);
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            values[i] = args[i] instanceof Component component ? component.getString() : String.valueOf(args[i]);
        }
        try {
            // String.format accepts more than Minecraft's translations, which allow only %s, %n$s
            // and %%, so a pattern Minecraft rejects may still format here.
            return String.format(Locale.ROOT, pattern, values);
        } catch (IllegalFormatException exception) {
            return pattern;
        }
    }

    private static Map<String, String> loadLanguage() {
        List<String> namespaces = new ArrayList<>(List.of("minecraft"));
        namespaces.addAll(ModFiles.values("mods", "modId"));
        Map<String, String> language = new HashMap<>();
        try {
            for (String namespace : namespaces) {
                for (URL url : Collections.list(ClassLoader.getSystemClassLoader().getResources("assets/" + namespace + "/lang/en_us.json"))) {
                    try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                        JsonParser.parseReader(reader).getAsJsonObject().entrySet()
                                .forEach(entry -> language.put(entry.getKey(), entry.getValue().getAsString()));
                    }
                }
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        return language;
    }
}
