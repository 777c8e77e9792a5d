/*
 * Checks how a reload treats the user's config file: an empty file loads with no failure line and
 * yields the bundled rules, while malformed JSON logs one ERROR naming the file and falls back to
 * those same rules.
 */
package dev.telrerex;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.List;

import static dev.telrerex.TelreRexHost.anyContains;
import static dev.telrerex.TelreRexHost.during;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TelreRexConfigTest {
    /**
     * The bundled rule ids in the order the loaded config must keep them, since List equality also
     * compares order.
     */
    private static final List<String> BUNDLED_IDS = List.of("server-cant-keep-up", "mixin-apply-failed", "connector-fabric-accent");

    @AfterEach
    void restoreConfig() throws Exception {
        TelreRexHost.restoreConfig();
    }

    @Test
    void anEmptyFileIsAnEmptyConfigAndAMalformedOneIsReportedAndIgnored() throws Exception {
        assertFalse(anyContains(during(() -> TelreRexHost.useConfig("")), "Failed to load"));
        assertEquals(BUNDLED_IDS, ruleIds());

        final List<String> lines = during(() -> TelreRexHost.useConfig("{\"rules\": [{\"id\": \"mine\""));
        assertTrue(anyContains(lines, "ERROR TelreRex [TelreRex] Failed to load config/telrerex-rules.json. Falling back to bundled rules"));
        assertEquals(BUNDLED_IDS, ruleIds());
    }

    private static List<String> ruleIds() {
        return TelreRexConfig.get().rules.stream().map(rule -> rule.id).toList();
    }
}
