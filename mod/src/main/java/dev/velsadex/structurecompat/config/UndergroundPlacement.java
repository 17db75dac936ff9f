/*
 * Parses an underground placement policy after trimming and upper-casing. Unknown names and AUTO
 * both resolve to the caller's fallback, so AUTO comes back only when the fallback itself is AUTO.
 */
package dev.velsadex.structurecompat.config;

import java.util.Locale;

/**
 * Placement policy for {@link StructureMode#UNDERGROUND}.
 */
public enum UndergroundPlacement {
    AUTO,
    RELAXED,
    CONTAINED,
    MANDATORY;

    public static UndergroundPlacement parse(String value, UndergroundPlacement fallback) {
        if (value == null) {
            return fallback;
        }

        try {
            UndergroundPlacement placement = UndergroundPlacement.valueOf(
                    value.trim().toUpperCase(Locale.ROOT));
            // AUTO defers to the caller's fallback.
            return placement == AUTO ? fallback : placement;
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }
}
