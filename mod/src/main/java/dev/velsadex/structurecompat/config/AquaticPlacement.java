/*
 * Parses a case-insensitive placement name without trimming, returning FLOOR for null or any name
 * that is not a constant.
 */
package dev.velsadex.structurecompat.config;

import java.util.Locale;

public enum AquaticPlacement {
    FLOOR,
    WATER_SURFACE,
    PRESERVE;

    public static AquaticPlacement parse(String value) {
        if (value == null) {
            return FLOOR;
        }

        try {
            return AquaticPlacement.valueOf(value.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return FLOOR;
        }
    }
}
