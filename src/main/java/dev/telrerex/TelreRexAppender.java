/*
 * Hooks Log4j Core at runtime without compiling against it: install builds a dynamic proxy for the
 * Appender interface, starts it, attaches it to the root logger and refreshes the loggers. Each
 * append reads the event's level, logger, formatted message, thread and throwable by reflection,
 * keeps only WARN, ERROR and FATAL from other loggers, and passes them to handle, which checks the
 * current rules and logs replies through TelreRexLog. Those replies flow back through the root
 * logger, so a per-thread flag and a skip on TelreRex's own logger name stop the appender reacting
 * to its own output.
 */
package dev.telrerex;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicBoolean;

public final class TelreRexAppender {
    private static final String APPENDER_NAME = "TelreRexAppender";
    /**
     * True only while handle runs on this thread; any event appended on the same thread meanwhile
     * is dropped, while other threads are unaffected.
     */
    private static final ThreadLocal<Boolean> REENTRY_GUARD = ThreadLocal.withInitial(() -> false);
    /**
     * Makes install run once; it is cleared on failure so a later call may try again.
     */
    private static final AtomicBoolean INSTALLED = new AtomicBoolean(false);
    /**
     * Only the first interception failure is printed, so a persistent fault does not print a stack
     * trace for every log line.
     */
    private static final AtomicBoolean EVENT_FAILURE_REPORTED = new AtomicBoolean(false);

    private TelreRexAppender() {
    }

    /**
     * Any failure is printed to standard error and rethrown, checked exceptions as they are and
     * errors wrapped in RuntimeException.
     */
    public static void install() throws Exception {
        if (!INSTALLED.compareAndSet(false, true)) {
            return;
        }

        try {
            final Class<?> logManagerClass = Class.forName("org.apache.logging.log4j.LogManager");
            final Object context = logManagerClass.getMethod("getContext", boolean.class).invoke(null, false);
            final Class<?> loggerContextClass = Class.forName("org.apache.logging.log4j.core.LoggerContext");
            // If the Log4j API is backed by another implementation, the context is not a core
            // LoggerContext and installation stops here.
            if (!loggerContextClass.isInstance(context)) {
                throw new IllegalStateException("Active Log4j context is not Log4j Core");
            }

            final Object configuration = loggerContextClass.getMethod("getConfiguration").invoke(context);
            final Class<?> appenderClass = Class.forName("org.apache.logging.log4j.core.Appender");
            final Class<?> configurationClass = Class.forName("org.apache.logging.log4j.core.config.Configuration");
            final Class<?> loggerConfigClass = Class.forName("org.apache.logging.log4j.core.config.LoggerConfig");
            final Class<?> levelClass = Class.forName("org.apache.logging.log4j.Level");
            final Class<?> filterClass = Class.forName("org.apache.logging.log4j.core.Filter");

            final Object appender = Proxy.newProxyInstance(appenderClass.getClassLoader(), new Class<?>[] { appenderClass },
                new AppenderHandler());
            // Starting sets the handler's started flag, which isStarted, isStopped and getState
            // then report.
            appenderClass.getMethod("start").invoke(appender);
            configurationClass.getMethod("addAppender", appenderClass).invoke(configuration, appender);

            final Object rootLogger = configurationClass.getMethod("getRootLogger").invoke(configuration);
            // A null level and filter add no restriction at the root, so every event reaches
            // append and the level choice is made in appendEvent.
            loggerConfigClass.getMethod("addAppender", appenderClass, levelClass, filterClass).invoke(rootLogger, appender, null, null);
            loggerContextClass.getMethod("updateLoggers").invoke(context);
        } catch (final Throwable throwable) {
            INSTALLED.set(false);
            TelreRexLog.systemErr("Runtime appender installation failed: " + throwable, throwable);
            if (throwable instanceof Exception exception) {
                throw exception;
            }
            throw new RuntimeException(throwable);
        }
    }

    private static void appendEvent(final Object event) {
        if (event == null || Boolean.TRUE.equals(REENTRY_GUARD.get())) {
            return;
        }

        try {
            final String loggerName = stringResult(event, "getLoggerName");
            // This skip covers TelreRex output from any thread, which the per-thread guard alone
            // does not.
            if (TelreRex.LOGGER_NAME.equalsIgnoreCase(loggerName)) {
                return;
            }

            final Object level = event.getClass().getMethod("getLevel").invoke(event);
            final String levelName = level == null ? "" : level.toString().toUpperCase();
            if (!"WARN".equals(levelName) && !"ERROR".equals(levelName) && !"FATAL".equals(levelName)) {
                return;
            }

            final Object message = event.getClass().getMethod("getMessage").invoke(event);
            String renderedMessage = "";
            if (message != null) {
                try {
                    // The formatted form substitutes parameters, e.g. "Loaded {} mods" with 5
                    // becomes "Loaded 5 mods"; if that call fails, the message's toString is used.
                    renderedMessage = String.valueOf(message.getClass().getMethod("getFormattedMessage").invoke(message));
                } catch (final Throwable ignored) {
                    renderedMessage = String.valueOf(message);
                }
            }

            String threadName = stringResult(event, "getThreadName");
            // stringResult returns an empty string for a null result or a failure, so a missing
            // thread name falls back to the thread running append.
            if (threadName.isBlank()) {
                threadName = Thread.currentThread().getName();
            }

            Throwable thrown = null;
            try {
                final Object maybeThrown = event.getClass().getMethod("getThrown").invoke(event);
                if (maybeThrown instanceof Throwable eventThrowable) {
                    thrown = eventThrowable;
                }
            } catch (final Throwable ignored) {
                // Some logging APIs never expose a throwable.
            }

            // The guard covers only handle, so replies it logs are dropped if they come back here,
            // and finally clears it even when handle throws.
            REENTRY_GUARD.set(true);
            try {
                handle(levelName, loggerName, renderedMessage, threadName, thrown);
            } finally {
                REENTRY_GUARD.set(false);
            }
        } catch (final Throwable throwable) {
            REENTRY_GUARD.set(false);
            if (EVENT_FAILURE_REPORTED.compareAndSet(false, true)) {
                TelreRexLog.systemErr("Log interception failed: " + throwable, throwable);
            }
        }
    }

    /**
     * Evaluates each non-null rule in list order with one shared timestamp; every rule that fires
     * is marked and logs its reply, so one event can draw several replies. Only when no rule
     * matches do the unmatched settings apply, if their flag is set: triage supplies a reply, a
     * null result falls back to the configured text, and a blank result logs nothing.
     */
    private static void handle(final String level, final String loggerName, final String message, final String threadName, final Throwable thrown) {
        final TelreRexRuleConfig config = TelreRexConfig.get();
        if (config == null) {
            return;
        }

        final long now = System.currentTimeMillis();
        boolean matched = false;
        if (config.rules != null) {
            for (final TelreRexRule rule : config.rules) {
                if (rule == null) {
                    continue;
                }

                final TelreRexRule.MatchResult result = rule.evaluate(level, loggerName, message, now);
                // Any result other than NO_MATCH counts as matched even when the rule does not
                // fire, which suppresses the unmatched replies below.
                if (result == TelreRexRule.MatchResult.NO_MATCH) {
                    continue;
                }

                matched = true;
                if (result == TelreRexRule.MatchResult.FIRE) {
                    rule.markFired(now);
                    TelreRexLog.logLevel(rule.replyLevel, rule.reply);

                    // For a firing rule on an ERROR or FATAL event, triage's cause pointer is
                    // added at info when it is non-blank.
                    if ("ERROR".equals(level) || "FATAL".equals(level)) {
                        final String pointer = TelreRexTriage.causePointer(loggerName, message, threadName, thrown);
                        if (pointer != null && !pointer.isBlank()) {
                            TelreRexLog.info(pointer);
                        }
                    }
                }
            }
        }

        if (matched) {
            return;
        }

        // Unmatched errors are answered at warn and unmatched warnings at info.
        if (("ERROR".equals(level) || "FATAL".equals(level)) && config.replyToUnmatchedErrors) {
            final String reply = TelreRexTriage.triage(level, loggerName, message, threadName, thrown);
            if (reply != null) {
                if (!reply.isBlank()) {
                    TelreRexLog.warn(reply);
                }
            } else {
                TelreRexLog.warn(config.unmatchedErrorReply);
            }
            return;
        }

        if ("WARN".equals(level) && config.replyToUnmatchedWarnings) {
            final String reply = TelreRexTriage.triage(level, loggerName, message, threadName, thrown);
            if (reply != null) {
                if (!reply.isBlank()) {
                    TelreRexLog.info(reply);
                }
            } else {
                TelreRexLog.info(config.unmatchedWarningReply);
            }
        }
    }

    private static String stringResult(final Object target, final String methodName) {
        try {
            final Object result = target.getClass().getMethod(methodName).invoke(target);
            return result == null ? "" : String.valueOf(result);
        } catch (final Throwable ignored) {
            return "";
        }
    }

    /**
     * Maps the flag to Log4j's LifeCycle.State STARTED or STOPPED, looked up by name on each call;
     * returns null if the enum cannot be loaded.
     */
    private static Object lifecycleState(final boolean started) {
        try {
            final Class<?> stateClass = Class.forName("org.apache.logging.log4j.core.LifeCycle$State");
            return Enum.valueOf((Class<? extends Enum>) stateClass, started ? "STARTED" : "STOPPED");
        } catch (final Throwable ignored) {
            return null;
        }
    }

    /**
     * A Proxy handler returning null for a primitive return type raises NullPointerException, so
     * each primitive gets its zero value; void.class is primitive too and falls through to the
     * final null.
     */
    private static Object defaultValue(final Class<?> type) {
        if (!type.isPrimitive()) {
            return null;
        }
        if (type == boolean.class) {
            return false;
        }
        if (type == byte.class) {
            return (byte) 0;
        }
        if (type == short.class) {
            return (short) 0;
        }
        if (type == int.class) {
            return 0;
        }
        if (type == long.class) {
            return 0L;
        }
        if (type == float.class) {
            return 0.0f;
        }
        if (type == double.class) {
            return 0.0d;
        }
        if (type == char.class) {
            return '\0';
        }
        return null;
    }

    private static final class AppenderHandler implements InvocationHandler {
        private volatile boolean started;

        @Override
        public Object invoke(final Object proxy, final Method method, final Object[] args) {
            // Methods are told apart by name alone, so every overload of a name gets the same
            // answer.
            switch (method.getName()) {
                case "getName":
                    return APPENDER_NAME;
                case "append":
                    if (args != null && args.length == 1) {
                        appendEvent(args[0]);
                    }
                    return null;
                case "start":
                    started = true;
                    return null;
                case "stop":
                    started = false;
                    // The return type decides the value, so a stop overload declared to return
                    // boolean gets false.
                    return defaultValue(method.getReturnType());
                case "isStarted":
                    return started;
                case "isStarting":
                case "isStopping":
                    return false;
                case "isStopped":
                    return !started;
                case "getState":
                    return lifecycleState(started);
                case "ignoreExceptions":
                    return true;
                // Log4j reports each reply that TelreRex logs from inside append as a recursive
                // call to this handler. The recursion is expected, so the handler takes the
                // reports silently.
                case "getHandler":
                    // Each method of the returned handler answers with its zero value, so reports
                    // sent to it do nothing; a new proxy is made per call.
                    return Proxy.newProxyInstance(method.getReturnType().getClassLoader(), new Class<?>[] { method.getReturnType() },
                        (handler, handlerMethod, handlerArgs) -> defaultValue(handlerMethod.getReturnType()));
                case "getLayout":
                case "setHandler":
                    return null;
                case "toString":
                    return APPENDER_NAME;
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "equals":
                    return proxy == (args == null ? null : args[0]);
                default:
                    // Every other method gets its zero value, or null for object and void returns.
                    return defaultValue(method.getReturnType());
            }
        }
    }
}
