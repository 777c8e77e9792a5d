/*
 * Calls TelreRexRule.evaluate directly on hand-built rules: every criterion that is set must hold,
 * ignoring case; requiresMod consults the host's ModList; once and cooldown turn later matches
 * into SUPPRESSED rather than NO_MATCH. The last test shows, through the live appender, that a
 * suppressed match still keeps the generic triage reply away.
 */
package dev.telrerex;

import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;

import static dev.telrerex.TelreRexHost.anyContains;
import static dev.telrerex.TelreRexHost.during;
import static dev.telrerex.TelreRexRule.MatchResult.FIRE;
import static dev.telrerex.TelreRexRule.MatchResult.NO_MATCH;
import static dev.telrerex.TelreRexRule.MatchResult.SUPPRESSED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TelreRexRuleTest {

    @BeforeAll
    static void startHost() {
        // The host lists connectormod in ModList.
        assertNotNull(TelreRexHost.DISPATCHER);
    }

    @AfterEach
    void restoreConfig() throws Exception {
        TelreRexHost.restoreConfig();
    }

    @Test
    void everySetCriterionMustMatchIgnoringCase() {
        final TelreRexRule rule = new TelreRexRule();
        rule.levels = List.of("error");
        rule.loggerContains = "QUARRY";
        rule.contains = "Jammed";
        rule.regex = "drill \\d+";
        // ERROR meets error, QUARRY is found in the logger, Jammed in the message and drill \d+
        // matches DRILL 7; each next line breaks exactly one of these.
        assertEquals(FIRE, rule.evaluate("ERROR", "mod.quarry.Drill", "DRILL 7 jammed", 0L));
        assertEquals(NO_MATCH, rule.evaluate("WARN", "mod.quarry.Drill", "DRILL 7 jammed", 0L));
        assertEquals(NO_MATCH, rule.evaluate("ERROR", "mod.pump.Drill", "DRILL 7 jammed", 0L));
        assertEquals(NO_MATCH, rule.evaluate("ERROR", "mod.quarry.Drill", "DRILL 7 stuck", 0L));
        assertEquals(NO_MATCH, rule.evaluate("ERROR", "mod.quarry.Drill", "DRILL seven jammed", 0L));

        final TelreRexRule invalid = new TelreRexRule();
        invalid.regex = "(unclosed";
        // A regex that does not compile makes the rule match nothing, not even text equal to it,
        // instead of throwing.
        assertEquals(NO_MATCH, invalid.evaluate("ERROR", "any", "(unclosed", 0L));
    }

    @Test
    void requiresModAsksForgesModListAndConnectorAlsoAcceptsConnectormod() {
        final TelreRexRule connector = new TelreRexRule();
        connector.requiresMod = "connector";
        // The host lists connectormod, which a required connector also accepts.
        assertEquals(FIRE, connector.evaluate("WARN", "any", "any", 0L));
        final TelreRexRule absent = new TelreRexRule();
        absent.requiresMod = "create";
        assertEquals(NO_MATCH, absent.evaluate("WARN", "any", "any", 0L));
    }

    @Test
    void onceFiresOneTimeAndCooldownHoldsRepeatsWithinItsWindow() {
        final TelreRexRule once = new TelreRexRule();
        once.once = true;
        assertEquals(FIRE, once.evaluate("WARN", "any", "any", 0L));
        // Once spent, the rule stays suppressed however much later the next match comes.
        assertEquals(SUPPRESSED, once.evaluate("WARN", "any", "any", 999_999L));

        final TelreRexRule cooldown = new TelreRexRule();
        cooldown.cooldownSeconds = 30L;
        // The last argument is in milliseconds: 1000 + 30 × 1000 = 31000, so 30999 is held back
        // and 31000, exactly 30 seconds later, fires again.
        assertEquals(FIRE, cooldown.evaluate("WARN", "any", "any", 1_000L));
        assertEquals(SUPPRESSED, cooldown.evaluate("WARN", "any", "any", 30_999L));
        assertEquals(FIRE, cooldown.evaluate("WARN", "any", "any", 31_000L));
    }

    @Test
    void aMatchHeldBackStillKeepsTheGenericReplyAway() throws Exception {
        TelreRexHost.useConfig("""
            {"rules": [{"id": "furnace-once", "contains": "furnace exploded", "once": true, "reply": "Once only."}]}""");
        assertTrue(anyContains(during(() -> LogManager.getLogger("Furnaces").error("Furnace exploded in the north")), "Once only."));
        // The second explosion still matches the spent rule, contains ignoring case, and that
        // SUPPRESSED match stops the unmatched-error triage, leaving only the original line.
        assertEquals(List.of("ERROR Furnaces Furnace exploded in the south"),
            during(() -> LogManager.getLogger("Furnaces").error("Furnace exploded in the south")));
    }
}
