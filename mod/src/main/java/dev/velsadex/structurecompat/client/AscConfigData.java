/*
 * Client-side model of the mod's JSON config file, used by the config screens. The whole document
 * lives in one root object. Its reserved "global" and "defaults" sections are kept present as
 * objects, and its other object-valued keys that don't start with an underscore are per-structure
 * settings seeded from deep copies of "defaults". Data comes from the file in the config directory
 * or, when that file is missing, from a template bundled in the jar. save writes the file,
 * atomically where the file system allows, and then reloads the runtime config so edits take
 * effect.
 */
package dev.velsadex.structurecompat.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import dev.velsadex.structurecompat.VelsadexStructureCompat;
import dev.velsadex.structurecompat.config.VelsadexConfig;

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
import java.util.regex.Pattern;

import net.neoforged.fml.loading.FMLPaths;

final class AscConfigData {
    static final String GLOBAL = "global";
    static final String DEFAULTS = "defaults";
    private static final String TEMPLATE_MARKER = "_ascPendingRegistryCompletion";
    private static final String TEMPLATE_RESOURCE =
            "/default-config/velsadex_structure_compat.json";
    private static final Path PATH = FMLPaths.CONFIGDIR.get()
            .resolve(VelsadexStructureCompat.MOD_ID + ".json");
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .create();
    /**
     * Requires a namespace and a path joined by a colon, as in "minecraft:village/plains":
     * lowercase letters, digits, underscore, dot and hyphen on both sides, with slash allowed only
     * in the path.
     */
    private static final Pattern STRUCTURE_ID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9/._-]+");

    enum AddResult {
        ADDED,
        INVALID,
        EXISTS
    }

    /**
     * Not final because restoreDefaults swaps in a fresh tree; section objects fetched before that
     * call stay attached to the old, discarded tree.
     */
    private JsonObject root;

    /**
     * Replaces a missing or non-object global or defaults entry with an empty object, so section
     * lookups for them never return null.
     */
    private AscConfigData(JsonObject root) {
        this.root = root;
        ensureSection(GLOBAL);
        ensureSection(DEFAULTS);
    }

    /**
     * If the bundled template is missing or its root is not an object, this falls back to an empty
     * skeleton with just the two reserved sections.
     */
    static AscConfigData defaults() {
        try {
            return new AscConfigData(readTemplate());
        } catch (IOException ignored) {
            JsonObject root = new JsonObject();
            root.add(GLOBAL, new JsonObject());
            root.add(DEFAULTS, new JsonObject());
            return new AscConfigData(root);
        }
    }

    /**
     * A missing file yields the template without writing it. A file that parses but is not an
     * object raises IOException, while malformed JSON raises Gson's parse exception instead.
     */
    static AscConfigData load() throws IOException {
        if (Files.notExists(PATH)) {
            return new AscConfigData(readTemplate());
        }
        JsonElement parsed = JsonParser.parseString(Files.readString(PATH, StandardCharsets.UTF_8));
        if (!parsed.isJsonObject()) {
            throw new IOException("The ASC config root is not a JSON object");
        }
        return new AscConfigData(parsed.getAsJsonObject());
    }

    JsonObject section(String name) {
        return ensureSection(name);
    }

    /**
     * Even a read creates the entry: when the ID is absent or not an object, a copy of defaults is
     * stored under it and returned.
     */
    JsonObject structure(String id) {
        JsonElement existing = root.get(id);
        if (existing != null && existing.isJsonObject()) return existing.getAsJsonObject();
        JsonObject copy = copyObject(section(DEFAULTS));
        root.add(id, copy);
        return copy;
    }

    /**
     * Skips the reserved sections, underscore-prefixed keys and non-object values. Matching is a
     * case-insensitive substring test, a null or blank query returns every structure, and sorting
     * keeps the list order stable.
     */
    List<String> structureIds(String query) {
        String lowerQuery = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        ArrayList<String> ids = new ArrayList<>();
        for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
            String key = entry.getKey();
            if (GLOBAL.equals(key) || DEFAULTS.equals(key) || key.startsWith("_")) continue;
            if (!entry.getValue().isJsonObject()) continue;
            if (lowerQuery.isEmpty() || key.toLowerCase(Locale.ROOT).contains(lowerQuery)) {
                ids.add(key);
            }
        }
        ids.sort(Comparator.naturalOrder());
        return ids;
    }

    AddResult addStructure(String id) {
        // " Minecraft:Village " is normalized to "minecraft:village" before validation, so case
        // and surrounding spaces never make an ID invalid or duplicate.
        String normalized = id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
        if (!STRUCTURE_ID.matcher(normalized).matches()) return AddResult.INVALID;
        if (root.has(normalized)) return AddResult.EXISTS;
        root.add(normalized, copyObject(section(DEFAULTS)));
        return AddResult.ADDED;
    }

    /**
     * Returns true only if a key was actually removed; no normalization is applied, so the ID must
     * match the stored key exactly.
     */
    boolean deleteStructure(String id) {
        return id != null && root.remove(id) != null;
    }

    /**
     * Absent values, JSON null, objects and arrays use the fallback. A primitive that is not a
     * boolean is converted by Gson rather than replaced, and any conversion exception also falls
     * back.
     */
    boolean booleanValue(JsonObject section, String key, boolean fallback) {
        JsonElement element = section.get(key);
        try {
            return element != null && element.isJsonPrimitive()
                    ? element.getAsBoolean()
                    : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Numbers and booleans come back in string form; absent values, JSON null, objects and arrays
     * use the fallback.
     */
    String textValue(JsonObject section, String key, String fallback) {
        JsonElement element = section.get(key);
        try {
            return element != null && element.isJsonPrimitive()
                    ? element.getAsString()
                    : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    void setBoolean(JsonObject section, String key, boolean value) {
        section.add(key, new JsonPrimitive(value));
    }

    void setString(JsonObject section, String key, String value) {
        section.add(key, new JsonPrimitive(value));
    }

    /**
     * Returns false and leaves the entry unchanged for blank, unparsable or non-finite input;
     * "12.5" is rejected when integer is true, and "NaN" parses as a double but is then refused.
     */
    boolean setNumber(JsonObject section, String key, String text, boolean integer) {
        try {
            String trimmed = text.trim();
            if (trimmed.isEmpty()) return false;
            if (integer) {
                section.add(key, new JsonPrimitive(Integer.parseInt(trimmed)));
                return true;
            }
            double value = Double.parseDouble(trimmed);
            if (!Double.isFinite(value)) return false;
            section.add(key, new JsonPrimitive(value));
            return true;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    /**
     * Drops every per-structure entry, and nothing is written until save runs. If the template
     * can't be read, the exception propagates before root is replaced.
     */
    void restoreDefaults() throws IOException {
        root = readTemplate();
        ensureSection(GLOBAL);
        ensureSection(DEFAULTS);
    }

    void save() throws IOException {
        Files.createDirectories(PATH.getParent());
        // The tree is written to a sibling .tmp file and then moved over the real file, so an
        // interrupted write can't leave a truncated config; a plain replacing move is the fallback
        // where atomic moves are unsupported.
        Path tmp = PATH.resolveSibling(PATH.getFileName() + ".tmp");
        Files.writeString(tmp, GSON.toJson(root), StandardCharsets.UTF_8);
        try {
            Files.move(tmp, PATH, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(tmp, PATH, StandardCopyOption.REPLACE_EXISTING);
        }
        // The runtime config is re-read from the file just written so that game code sees the new
        // values.
        VelsadexConfig.load();
    }

    private JsonObject ensureSection(String name) {
        JsonElement element = root.get(name);
        if (element != null && element.isJsonObject()) return element.getAsJsonObject();
        JsonObject created = new JsonObject();
        root.add(name, created);
        return created;
    }

    /**
     * A missing resource or a non-object root is reported as IOException; malformed JSON surfaces
     * as Gson's runtime parse exception instead.
     */
    private static JsonObject readTemplate() throws IOException {
        try (InputStream input = AscConfigData.class.getResourceAsStream(TEMPLATE_RESOURCE)) {
            if (input == null) throw new IOException("Missing bundled ASC config template");
            JsonElement parsed = JsonParser.parseReader(
                    new InputStreamReader(input, StandardCharsets.UTF_8));
            if (!parsed.isJsonObject()) throw new IOException("Bundled ASC config template is invalid");
            return parsed.getAsJsonObject();
        }
    }

    // Deep copy through a serialize/parse round trip.
    private static JsonObject copyObject(JsonObject source) {
        // Every structure gets an independent tree, so editing one entry never changes defaults or
        // another structure.
        return JsonParser.parseString(GSON.toJson(source)).getAsJsonObject();
    }
}
