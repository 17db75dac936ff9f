/*
 * Parses a structure mode case-insensitively without trimming, returning the caller's fallback for
 * null, "auto", or any name other than SURFACE, UNDERGROUND or AQUATIC.
 */
package dev.velsadex.structurecompat.config;

import java.util.Locale;

public enum StructureMode {
    SURFACE,
    UNDERGROUND,
    AQUATIC;

    public static StructureMode parse(String value, StructureMode fallback) {
        if (value == null || value.equalsIgnoreCase("auto")) {
            return fallback;
        }

        try {
            return StructureMode.valueOf(value.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }
}
