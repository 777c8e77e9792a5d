/*
 * Checks one log event against a single reply rule and decides whether the rule should fire.
 * criteriaMatch filters on level, a required mod, logger and message substrings and a regex, which
 * is compiled once on first use. evaluate then applies the once-only and cooldown gates, which
 * live in atomics so concurrent callers see one FIRE per window. markFired and evaluate share the
 * same fired and lastFiredMillis state, and both rebuild it first if it is null.
 */
package dev.telrerex;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public final class TelreRexRule {
    public String id = "unnamed";
    public List<String> levels = new ArrayList<>();
    public String loggerContains;
    public String contains;
    public String regex;
    public String requiresMod;
    public String reply = "The Machine Spirit has opinions.";
    public String replyLevel = "INFO";
    public boolean once = false;
    public long cooldownSeconds = 0L;

    private transient volatile Pattern compiledPattern;
    private transient volatile boolean patternCompileAttempted;
    private transient AtomicBoolean fired = new AtomicBoolean(false);
    private transient AtomicLong lastFiredMillis = new AtomicLong(0L);

    public enum MatchResult {
        NO_MATCH,
        SUPPRESSED,
        FIRE
    }

    public MatchResult evaluate(String level, String loggerName, String message, long nowMillis) {
        ensureRuntimeState();
        if (!criteriaMatch(level, loggerName, message)) {
            return MatchResult.NO_MATCH;
        }
        // The first caller to flip fired from false to true passes; every later match of a once
        // rule is SUPPRESSED.
        if (once && !fired.compareAndSet(false, true)) {
            return MatchResult.SUPPRESSED;
        }
        // A negative cooldown clamps to zero, which disables the gate; 30 seconds gives 30000 ms.
        long cooldownMillis = Math.max(0L, cooldownSeconds) * 1000L;
        if (cooldownMillis > 0L) {
            long previous;
            // A previous value of 0 means never fired; a fire at 10000 with a 30000 ms cooldown
            // suppresses until nowMillis reaches 40000, and only the caller whose compareAndSet
            // succeeds records its time and fires.
            do {
                previous = lastFiredMillis.get();
                if (previous != 0L && nowMillis - previous < cooldownMillis) {
                    return MatchResult.SUPPRESSED;
                }
            } while (!lastFiredMillis.compareAndSet(previous, nowMillis));
        }
        return MatchResult.FIRE;
    }

    public void markFired(long nowMillis) {
        ensureRuntimeState();
        fired.set(true);
        // Taking the max keeps the timestamp from moving backwards when an older nowMillis
        // arrives.
        lastFiredMillis.accumulateAndGet(nowMillis, Math::max);
    }

    /**
     * Criteria that are null or blank (levels null or empty) are skipped, and all the others must
     * hold; levels compare ignoring case, substrings compare lowercased under Locale.ROOT, and a
     * null logger or message counts as empty text.
     */
    private boolean criteriaMatch(String level, String loggerName, String message) {
        if (levels != null && !levels.isEmpty()
                && levels.stream().noneMatch(configuredLevel -> configuredLevel.equalsIgnoreCase(level))) {
            return false;
        }
        if (requiresMod != null && !requiresMod.isBlank() && !isModLoaded(requiresMod)) {
            return false;
        }

        String loggerText = loggerName == null ? "" : loggerName;
        String messageText = message == null ? "" : message;

        if (loggerContains != null && !loggerContains.isBlank()
                && !loggerText.toLowerCase(Locale.ROOT).contains(loggerContains.toLowerCase(Locale.ROOT))) {
            return false;
        }
        if (contains != null && !contains.isBlank()
                && !messageText.toLowerCase(Locale.ROOT).contains(contains.toLowerCase(Locale.ROOT))) {
            return false;
        }
        if (regex != null && !regex.isBlank()) {
            Pattern compiledPattern = getCompiledPattern();
            // A regex that failed to compile makes the rule never match.
            return compiledPattern != null && compiledPattern.matcher(messageText).find();
        }
        return true;
    }

    /**
     * The attempted flag stops a bad pattern from being recompiled on every call, and rechecking
     * inside the lock keeps two threads from compiling at once; the pattern is built only once, so
     * later changes to regex are not picked up.
     */
    private Pattern getCompiledPattern() {
        Pattern compiledPattern = this.compiledPattern;
        if (compiledPattern == null && !patternCompileAttempted) {
            synchronized (this) {
                if (this.compiledPattern != null || patternCompileAttempted) {
                    return this.compiledPattern;
                }
                patternCompileAttempted = true;
                try {
                    this.compiledPattern = Pattern.compile(regex,
                            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
                } catch (PatternSyntaxException exception) {
                    this.compiledPattern = null;
                }
                return this.compiledPattern;
            }
        }
        return compiledPattern;
    }

    /**
     * Rebuilds the transient atomics if either is null; the lock stops two threads from each
     * installing a fresh one.
     */
    private void ensureRuntimeState() {
        if (fired != null && lastFiredMillis != null) {
            return;
        }
        synchronized (this) {
            if (fired == null) {
                fired = new AtomicBoolean(false);
            }
            if (lastFiredMillis == null) {
                lastFiredMillis = new AtomicLong(0L);
            }
        }
    }

    private static boolean isModLoaded(String modId) {
        if (modId == null || modId.isBlank()) {
            return true;
        }
        if (isModLoadedExact(modId)) {
            return true;
        }
        // An id of connector also counts as loaded when connectormod is.
        return "connector".equalsIgnoreCase(modId) && isModLoadedExact("connectormod");
    }

    /**
     * Forge's ModList is reached by reflection, so any failure, including the class being absent,
     * reports the mod as not loaded.
     */
    private static boolean isModLoadedExact(String modId) {
        try {
            Class<?> modListClass = Class.forName("net.minecraftforge.fml.ModList");
            Object modList = modListClass.getMethod("get").invoke(null);
            Method method = modListClass.getMethod("isLoaded", String.class);
            return Boolean.TRUE.equals(method.invoke(modList, modId));
        } catch (Throwable ignored) {
            return false;
        }
    }
}
