/*
 * Drives the loaded mod end to end: each test writes lines through ordinary Log4j loggers, or
 * types /telrerex commands into the host's dispatcher, then checks the lines added to test.log,
 * the triage report file or the live TelreRexConfig. The host starts once for all test classes.
 * The AfterEach step therefore deletes the user's config and reloads the bundled rules, so rules
 * written by one test do not reach the next.
 */
package dev.telrerex;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.util.List;

import static dev.telrerex.TelreRexHost.anyContains;
import static dev.telrerex.TelreRexHost.during;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** One test for each thing the mod does, through TelreRex as the stand-in host loads it. */
class TelreRexJobsTest {

    @AfterEach
    void restoreConfig() throws Exception {
        TelreRexHost.restoreConfig();
    }

    @Test
    void loadWritesTheBundledConfigAttachesTheAppenderAndManifests() throws Exception {
        // A first start must write the bundled resource unchanged, compared as whole strings.
        assertEquals(TelreRexHost.bundled(), TelreRexHost.CONFIG_AT_START);
        final LoggerContext context = (LoggerContext) LogManager.getContext(false);
        // The appender hangs on the root logger, which is why lines from unrelated loggers such as
        // MinecraftServer reach the mod in the next tests.
        assertTrue(context.getConfiguration().getRootLogger().getAppenders().containsKey("TelreRexAppender"));
        assertTrue(anyContains(TelreRexHost.STARTUP_LOG, "INFO TelreRex [TelreRex] Machine Spirit fully manifested."));
    }

    @Test
    void aBundledRuleAnswersAnotherModsWarningOnly() throws Exception {
        final String line = "Can't keep up! Is the server overloaded? Running 2043ms or 40 ticks behind";
        // The same text gets no reply at INFO, or when logged by TelreRex itself, so the mod's own
        // lines do not answer themselves; only the WARN from another logger fires the rule.
        assertEquals(List.of("INFO MinecraftServer " + line), during(() -> LogManager.getLogger("MinecraftServer").info(line)));
        assertEquals(List.of("WARN TelreRex " + line), during(() -> LogManager.getLogger("TelreRex").warn(line)));
        // The reply is logged after the line that caused it, at INFO under the TelreRex logger.
        assertEquals(List.of("WARN MinecraftServer " + line,
                "INFO TelreRex [TelreRex] The server's cogitators fall behind the tick. Seek the laggard machinery with a profiler before blaming the augurs."),
            during(() -> LogManager.getLogger("MinecraftServer").warn(line)));
    }

    @Test
    void aRuleFiringOnAnErrorWithAThrowablePointsAtTheCause() throws Exception {
        final Exception thrown = new IllegalStateException("bad mixin target");
        thrown.setStackTrace(new StackTraceElement[] { new StackTraceElement("com.simibubi.create.content.Kinetics", "tick", null, 7) });
        // A known rule firing on an ERROR that carries a throwable adds a cause pointer line and a
        // KNOWN-RULE entry in the triage report.
        final List<String> lines = during(() -> LogManager.getLogger("mixin").error("Mixin apply for mod create failed", thrown));
        assertTrue(anyContains(lines, "WARN TelreRex [TelreRex] A mixin rite has failed."));
        assertTrue(anyContains(lines, "INFO TelreRex [TelreRex] Cause pointer: likely source Create."));
        // In the report, the entry heading is followed by a newline, two spaces, then the level
        // and category.
        assertTrue(TelreRexHost.read("logs/telrerex-triage.log").contains("KNOWN-RULE CAUSE POINTER\n  level=ERROR category=MIXIN / BYTECODE TRANSFORMATION"));
    }

    @Test
    void anUnmatchedErrorIsTriagedOnceAndReported() throws Exception {
        final Exception thrown = new NullPointerException("widget is null");
        // The only frame lies in the JUnit API jar, which the host lists as connectormod with
        // display name Sinytra Connector, so likely_source names that mod.
        thrown.setStackTrace(new StackTraceElement[] { new StackTraceElement("org.junit.jupiter.api.Assertions", "fail", null, 1) });
        final List<String> lines = during(() -> LogManager.getLogger("Widgets").error("Widget tick failed", thrown));
        // The captured lines are the failure message, so a mismatch shows what was actually
        // logged.
        assertTrue(anyContains(lines, "WARN TelreRex [TelreRex] UNCATALOGUED HERESY TRIAGED | category=NULL STATE / DEREFERENCE"
            + " | likely_source=Sinytra Connector [connectormod] | exception=java.lang.NullPointerException: widget is null"), lines.toString());
        assertTrue(TelreRexHost.read("logs/telrerex-triage.log").contains("UNCATALOGUED EVENT TRIAGE\n  level=ERROR category=NULL STATE / DEREFERENCE"));
        // Logging the identical error again yields only its own line; the same event is triaged
        // just once.
        assertEquals(1, during(() -> LogManager.getLogger("Widgets").error("Widget tick failed", thrown)).size());
    }

    @Test
    void unmatchedWarningsAreAnsweredOnlyWhenTheConfigAsks() throws Exception {
        // By default an unmatched WARN produces nothing beyond its own line.
        assertEquals(1, during(() -> LogManager.getLogger("Pipes").warn("Pipe network 12 is leaking")).size());
        TelreRexHost.useConfig("{\"replyToUnmatchedWarnings\": true}");
        final List<String> lines = during(() -> LogManager.getLogger("Pipes").warn("Pipe network 13 is dripping"));
        // The warning triage is logged at INFO, not the WARN used for errors, and a plain logger
        // name with no stack is shown as source_logger.
        assertTrue(anyContains(lines, "INFO TelreRex [TelreRex] UNCATALOGUED HERESY TRIAGED | category=UNKNOWN ERROR | source_logger=Pipes"));
    }

    @Test
    void theUsersRulesWinByIdAndMissingBundledRulesComeBack() throws Exception {
        // The user's rule reuses a bundled id, so it replaces that rule and comes first; the two
        // bundled rules it did not name follow in bundled order.
        TelreRexHost.useConfig("""
            {"rules": [{"id": "mixin-apply-failed", "contains": "quarry jammed", "reply": "Unjam it."}]}""");
        final List<String> ids = TelreRexConfig.get().rules.stream().map(rule -> rule.id).toList();
        assertEquals(List.of("mixin-apply-failed", "server-cant-keep-up", "connector-fabric-accent"), ids);
        // The reply is the user's, so the bundled rule of that id was replaced rather than kept.
        assertEquals("Unjam it.", TelreRexConfig.get().rules.get(0).reply);
    }

    @Test
    void reloadRereadsTheFileAndAnswersWhoTypedIt() throws Exception {
        Files.writeString(TelreRexHost.CONFIG, "{\"replyToUnmatchedErrors\": false}");
        // Level 2 is the lowest level allowed; the command answers its source with feedback and
        // also logs an INFO line.
        final List<String> lines = during(() -> assertEquals(List.of("[TelreRex] rules reloaded"), TelreRexHost.command("telrerex reload", 2)));
        assertTrue(anyContains(lines, "INFO TelreRex [TelreRex] Rites reloaded."));
        // The reloaded value is visible through TelreRexConfig.get() as soon as the command
        // returns.
        assertFalse(TelreRexConfig.get().replyToUnmatchedErrors);
    }

    @Test
    void theTestCommandLogsASyntheticLineThatIsAnsweredWithoutLog4jComplaints() throws Exception {
        // The level word is matched ignoring case: ErRoR logs a synthetic ERROR, which matches no
        // rule and is triaged on the next line.
        final List<String> error = during(() -> TelreRexHost.command("telrerex test ErRoR", 4));
        assertEquals("ERROR TelreRexTestSubject Synthetic error requested by the Magos.", error.get(0));
        assertTrue(error.get(1).startsWith("WARN TelreRex [TelreRex] UNCATALOGUED HERESY TRIAGED | category=UNKNOWN ERROR"));
        // The test expects status.log in the working folder to stay empty, meaning the synthetic
        // line caused no Log4j complaints.
        assertEquals("", TelreRexHost.read("status.log"));
        // A word that is not error, here eror, gives a warning, which gets no reply while
        // unmatched warnings are off.
        assertEquals(List.of("WARN TelreRexTestSubject Synthetic warning requested by the Magos."),
            during(() -> TelreRexHost.command("telrerex test eror", 4)));
    }

    @Test
    void onlyPermissionLevelTwoAndUpMayUseTheCommand() throws Exception {
        // Level 1, a null source and a source of the wrong type (passed through a raw cast) must
        // all end in CommandSyntaxException, so the requirement must refuse them without throwing
        // anything else.
        assertThrows(CommandSyntaxException.class, () -> TelreRexHost.command("telrerex reload", 1));
        assertThrows(CommandSyntaxException.class, () -> TelreRexHost.DISPATCHER.execute("telrerex reload", null));
        assertThrows(CommandSyntaxException.class, () -> ((CommandDispatcher) TelreRexHost.DISPATCHER).execute("telrerex reload", new Object()));
    }
}
