/*
 * Normalizes a saved job name to an id: the lowercase form if it fits the id pattern ("Miner"
 * becomes "miner"), otherwise "legacy_" plus the hex of a name-based UUID, which is stable for a
 * given name.
 */
package de.norvovex.kuronomics.jobs;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

public final class JobIds {
    private JobIds() {}

    public static String legacy(String name) {
        if (name == null || name.isBlank()) throw new IllegalArgumentException("Empty saved job ID");
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.matches("[a-z0-9_][a-z0-9_.-]*")) return lower;
        return "legacy_" + UUID.nameUUIDFromBytes(lower.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }
}
