/*
 * Calls TelreRexTriage.triage directly and checks the summary line it returns: the category chosen
 * from exception types and message text, and the likely source taken from stack frames, then the
 * logger name, then the message.
 */
package dev.telrerex;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.opentest4j.AssertionFailedError;

import java.util.concurrent.TimeoutException;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TelreRexTriageTest {

    @BeforeAll
    static void startHost() {
        // The host lists its mods in ModList before the triage first reads it.
        assertNotNull(TelreRexHost.DISPATCHER);
    }

    @Test
    void specificFailuresComeBeforeBroadTextAndGenericExceptionTypes() {
        // The NoClassDefFoundError decides over the mixin wording; the Concurrent wording decides
        // over a NullPointerException.
        assertCategory("MISSING / INCOMPATIBLE CLASS", "Mixin transform failed for the boiler", new NoClassDefFoundError("Boiler"));
        assertCategory("THREADING / LIFECYCLE", "Concurrent update of the tank", new NullPointerException());
        assertCategory("NULL STATE / DEREFERENCE", "Tank is empty", new NullPointerException());
        // The TimeoutException is only the cause, so causes are searched as well as the thrown
        // type.
        assertCategory("NETWORK / PROTOCOL", "Tank sync failed", new RuntimeException(new TimeoutException("no answer")));
        // With no throwable and no telling words the category falls to UNKNOWN ERROR.
        assertCategory("UNKNOWN ERROR", "Tank mood is poor", null);
    }

    @Test
    void theSourceComesFromTheStackThenTheLoggerClassThenTheMessage() {
        final Exception thrown = new IllegalStateException("bad belt");
        // The frame's class comes from the opentest4j jar, which no listed mod owns, and the
        // source is reported as opentest4j.
        thrown.setStackTrace(new StackTraceElement[] { new StackTraceElement(AssertionFailedError.class.getName(), "belt", null, 3) });
        assertTrue(triage("Belts", "Belt snapped", thrown).contains("| likely_source=opentest4j |"));
        final Exception wrapped = new RuntimeException("belt line", thrown);
        wrapped.setStackTrace(new StackTraceElement[] { new StackTraceElement("org.junit.jupiter.api.Assertions", "fail", null, 1) });
        // The wrapper's frame lies in the jar listed as connectormod, yet the source stays
        // opentest4j, so the cause's frames take precedence here.
        assertTrue(triage("Belts", "Belt line snapped", wrapped).contains("| likely_source=opentest4j |"));
        // Without a throwable, a logger name shaped like a class name is reported as it stands.
        assertTrue(triage("com.example.quarry.QuarryTicker", "Quarry stalled", null)
            .contains("| likely_source=com.example.quarry.QuarryTicker |"));
        // With neither, a from-mod phrase in the message gives quarryplus as both name and id,
        // since no listed mod has that id.
        assertTrue(triage("Ticker", "Failed to tick block entity from mod quarryplus", null).contains("| likely_source=quarryplus [quarryplus] |"));
    }

    private static void assertCategory(final String category, final String message, final Throwable thrown) {
        final String summary = triage("Tanks", message, thrown);
        assertTrue(summary.startsWith("UNCATALOGUED HERESY TRIAGED | category=" + category + " |"), summary);
    }

    /**
     * Every case uses level ERROR and the thread Server thread; only logger, message and throwable
     * vary.
     */
    private static String triage(final String logger, final String message, final Throwable thrown) {
        return TelreRexTriage.triage("ERROR", logger, message, "Server thread", thrown);
    }
}
