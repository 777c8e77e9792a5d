/*
 * Writes TelreRex's own messages through a Log4j logger named TelreRex, found by reflection and
 * cached, each prefixed with the bracketed name; any failure prints the line to standard output
 * instead. The appender skips that logger name, while external logs under a caller-chosen name so
 * the appender treats it as foreign output.
 */
package dev.telrerex;

public final class TelreRexLog {
    /**
     * Two threads may both look the logger up before either stores it; the last store wins.
     */
    private static volatile Object logger;

    private TelreRexLog() {
    }

    public static void info(final String message) {
        log("info", message);
    }

    public static void warn(final String message) {
        log("warn", message);
    }

    public static void error(final String message) {
        log("error", message);
    }

    public static void logLevel(final String level, final String message) {
        // A null level logs at info, as does any unknown name, e.g. debug.
        final String upper = level == null ? "INFO" : level.toUpperCase();
        switch (upper) {
            case "ERROR", "FATAL" -> error(message);
            case "WARN" -> warn(message);
            default -> info(message);
        }
    }

    public static void external(final String loggerName, final String level, final String message) {
        try {
            final Object externalLogger = Class.forName("org.apache.logging.log4j.LogManager")
                .getMethod("getLogger", String.class)
                .invoke(null, loggerName);
            final Class<?> loggerType = Class.forName("org.apache.logging.log4j.Logger");
            // Any level other than ERROR logs at warn.
            loggerType.getMethod("ERROR".equalsIgnoreCase(level) ? "error" : "warn", String.class).invoke(externalLogger, message);
        } catch (final Throwable throwable) {
            System.out.println("[" + loggerName + "] " + message);
        }
    }

    public static void systemErr(final String message, final Throwable throwable) {
        try {
            System.err.println("[" + TelreRex.LOGGER_NAME + "] " + message);
            if (throwable != null) {
                throwable.printStackTrace(System.err);
            }
        } catch (final Throwable ignored) {
            // There is no higher authority available when the logging bridge itself is failing.
        }
    }

    private static void log(final String level, final String message) {
        final String loggedMessage = "[" + TelreRex.LOGGER_NAME + "] " + message;
        try {
            Object instance = logger;
            if (instance == null) {
                instance = Class.forName("org.apache.logging.log4j.LogManager")
                    .getMethod("getLogger", String.class)
                    .invoke(null, TelreRex.LOGGER_NAME);
                logger = instance;
            }

            // The level string is the Logger method name: info, warn or error.
            Class.forName("org.apache.logging.log4j.Logger").getMethod(level, String.class).invoke(instance, loggedMessage);
        } catch (final Throwable throwable) {
            System.out.println(loggedMessage);
        }
    }
}
