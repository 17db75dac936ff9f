package dev.velsadex.structurecompat.config;

import java.util.Locale;

/**
 * How an island anchor is converted into a structure placement.
 */
public enum GenerationStrategy {
    AUTO,
    REGENERATE_AT_TARGET,
    /**
     * Generate at the original location, then move the completed structure.
     */
    GENERATE_THEN_TRANSLATE;

    public static GenerationStrategy parse(String value, GenerationStrategy fallback) {
        if (value == null) {
            return fallback;
        }

        // Input is trimmed, upper-cased and has hyphens turned into underscores, so
        // "generate-then-translate" matches; unknown names return the fallback.
        return switch (value.trim().toUpperCase(Locale.ROOT).replace('-', '_')) {
            case "AUTO" -> AUTO;
            // Short aliases are accepted alongside the full constant names.
            case "REGENERATE", "TARGET", "REGENERATE_AT_TARGET" -> REGENERATE_AT_TARGET;
            case "TRANSLATE", "GENERATE_AND_TRANSLATE", "GENERATE_THEN_TRANSLATE" ->
                    GENERATE_THEN_TRANSLATE;
            default -> fallback;
        };
    }
}
