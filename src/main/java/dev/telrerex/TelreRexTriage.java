/*
 * Triages logging events. analyze fills in defaults for blank fields, finds the root cause and
 * classifies it with ordered text rules. It then picks up to three likely source mods from stack
 * frames, the logger name or the message, and builds a fingerprint and operator advice. The entry
 * points triage and causePointer pass the fingerprint to claim, which drops repeats of the same
 * key within 30 seconds, then append a block to logs/telrerex-triage.log under a shared lock and
 * return a one-line summary. Jar-to-mod names come from Forge's ModList by reflection and are
 * cached in a volatile map shared by all threads.
 */
package dev.telrerex;

import java.io.BufferedWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Heuristic triage of logging events: classifies them, correlates likely source mods,
 * writes a local report, and tells the operator what to inspect first.
 */
final class TelreRexTriage {

    /**
     * Minimum gap between two emissions of one fingerprint; claim compares it with the stored
     * timestamp of the last emission.
     */
    private static final long REPEAT_COOLDOWN_MS = 30_000L;
    /**
     * Applied by truncate to the stored message only; the fingerprint is built from the full
     * message.
     */
    private static final int MAX_MESSAGE = 360;
    private static final int MAX_EXCEPTION = 220;
    private static final int MAX_CANDIDATES = 3;
    /**
     * Resolved once at class load from the working directory, or "." when user.dir is unset.
     */
    private static final Path REPORT_PATH = Path.of(
            System.getProperty("user.dir", "."), "logs", "telrerex-triage.log");
    /**
     * Serializes writeReport so blocks from concurrent events are not interleaved in the file.
     */
    private static final Object REPORT_LOCK = new Object();
    /**
     * Flips once, so a failing report file is announced on stderr a single time rather than on
     * every event.
     */
    private static final AtomicBoolean REPORT_FAILURE_REPORTED = new AtomicBoolean(false);
    /**
     * Fingerprint to last emission time in milliseconds; nothing in this class removes entries.
     */
    private static final ConcurrentHashMap<String, AtomicLong> LAST_EMITTED = new ConcurrentHashMap<>();

    /**
     * Captures a file-name segment ending in ".jar" with no slash, backslash, "!" or "%". For
     * example, "jar:file:/mods/create-1.20.jar!/a/B.class" yields "create-1.20.jar".
     */
    private static final Pattern JAR_PATTERN = Pattern.compile("(?i)([^/\\\\!%]+\\.jar)");
    /**
     * Matches "from mod <id>", "mod [<id>" or "mods[<id>"; group 1 is an id of letters, digits,
     * "_", "." or "-".
     */
    private static final Pattern MESSAGE_MOD_PATTERN = Pattern.compile(
            "(?i)(?:from mod\\s+|mod(?:s)?\\s*\\[)([a-z0-9_.-]+)");

    /**
     * Replaced as a whole, never mutated, so a single volatile read gives a consistent map; it
     * stays empty until a ModList read yields at least one mod.
     */
    private static volatile Map<String, ModDescriptor> modsByJar = Collections.emptyMap();
    /**
     * Time of the last build attempt, successful or not; it throttles retries while the map is
     * empty.
     */
    private static volatile long modsByJarBuiltAt;

    private TelreRexTriage() {
    }

    /**
     * Returns "" when the fingerprint is still cooling down, so callers can tell a suppressed
     * repeat apart from a null result; only a first or expired emission writes the report.
     */
    static String triage(String level, String logger, String message, String threadName, Throwable thrown) {
        Analysis analysis = analyze(level, logger, message, threadName, thrown);
        if (analysis == null) return null;
        if (!claim(analysis.fingerprint)) return "";
        writeReport(analysis, false);
        return analysis.summary();
    }

    /**
     * Builds a soft, heuristic cause pointer for an event that already matched a known rule.
     * Returns null when no source can be located or the same event was reported recently.
     */
    static String causePointer(String logger, String message, String threadName, Throwable thrown) {
        // Needs an attached throwable; the level is forced to ERROR because the caller has already
        // matched a known rule.
        if (thrown == null) return null;
        Analysis analysis = analyze("ERROR", logger, message, threadName, thrown);
        if (analysis == null || analysis.sources.isEmpty()) return null;
        // The "known|" prefix gives this path its own cooldown key, so a triage emission does not
        // suppress the cause pointer for the same event, nor the reverse.
        if (!claim("known|" + analysis.fingerprint)) return null;
        writeReport(analysis, true);
        String primary = analysis.sources.get(0).shortLabel();
        StringBuilder summary = new StringBuilder("Cause pointer: likely source ").append(primary);
        if (analysis.sources.size() > 1) {
            summary.append("; call path also includes ").append(analysis.sources.get(1).shortLabel());
        }
        summary.append(". Server operator: start there, preserve the original stack trace, and retest after ")
                .append("any version/config change. Attribution is probable, not proven. Details: logs/telrerex-triage.log");
        return summary.toString();
    }

    private static Analysis analyze(String level, String logger, String message, String threadName, Throwable thrown) {
        // Blank or null inputs get fixed defaults so the fingerprint and report never hold "null".
        String safeLevel = blankTo(level, "ERROR").toUpperCase(Locale.ROOT);
        String safeLogger = blankTo(logger, "unknown");
        String safeMessage = blankTo(message, "(no formatted message)");
        // A blank thread name falls back to the calling thread, which is normally the one that
        // logged.
        String safeThread = blankTo(threadName, Thread.currentThread().getName());

        Throwable root = rootCause(thrown);
        // The summary and class describe the innermost cause; the outer throwable is used only
        // when there is none.
        String exception = exceptionSummary(root != null ? root : thrown);
        String category = classify(safeMessage, exception, root != null ? root : thrown);
        // Receives the original throwable, not the root, so it can walk both the root's and the
        // outer throwable's frames.
        List<SourceCandidate> sources = locateSources(safeLogger, safeMessage, thrown);
        // Level, category, first source key (or logger), exception and full message are joined and
        // normalized. For example, "Tick 1523 failed" and "Tick 1600 failed" both reduce to "tick
        // # failed" and share one cooldown.
        String fingerprint = normalizeForFingerprint(safeLevel + '|' + category + '|'
                + (sources.isEmpty() ? safeLogger : sources.get(0).stableKey()) + '|'
                + exception + '|' + safeMessage);
        String operator = operatorAction(category, sources);
        return new Analysis(safeLevel, safeLogger, truncate(safeMessage, MAX_MESSAGE), safeThread,
                category, exception, sources, operator, fingerprint);
    }

    /**
     * Follows getCause until it is null or repeats. The identity set stops cycles: for A -> B -> A
     * the loop stops at B and returns B.
     */
    private static Throwable rootCause(Throwable thrown) {
        if (thrown == null) return null;
        Throwable current = thrown;
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        seen.add(current);
        while (current.getCause() != null && seen.add(current.getCause())) {
            current = current.getCause();
        }
        return current;
    }

    private static String exceptionSummary(Throwable thrown) {
        if (thrown == null) return "none attached to Log4j event";
        String type = thrown.getClass().getName();
        String message = thrown.getMessage();
        // With no message only the class name is returned, untruncated; otherwise the message is
        // flattened to one line and the whole is capped at 220 characters.
        if (message == null || message.isBlank()) return type;
        return truncate(type + ": " + singleLine(message), MAX_EXCEPTION);
    }

    /**
     * Rules are checked in this order and the first match wins. Specific failures such as memory,
     * stack, class loading and mixin come before the broad text matches. Generic exception types
     * come last so that they act only as a fallback. For example, "concurrent" or "protocol"
     * anywhere in the text wins over an NPE; the java.util.concurrent package name does not count.
     */
    private static String classify(String message, String exception, Throwable thrown) {
        // The exception summary includes the root's class name, so text checks such as
        // "classnotfoundexception" also match on the type.
        String text = (message + ' ' + exception).toLowerCase(Locale.ROOT);
        // Type checks use the root cause's class, so a wrapper exception does not hide the real
        // failure type.
        String throwable = thrown == null ? "" : thrown.getClass().getName().toLowerCase(Locale.ROOT);

        if (throwable.contains("outofmemoryerror") || text.contains("out of memory") || text.contains("java heap space")) {
            return "MEMORY EXHAUSTION";
        }
        if (throwable.contains("stackoverflowerror") || text.contains("stack overflow")) {
            return "RECURSION / STACK EXHAUSTION";
        }
        if (throwable.contains("classnotfound") || throwable.contains("noclassdeffound")
                || text.contains("classnotfoundexception") || text.contains("no class def found")
                || text.contains("error loading class")) {
            return "MISSING / INCOMPATIBLE CLASS";
        }
        // "mixin" alone is not enough; a failure word must also appear, so passing mentions of
        // mixins fall through to later rules.
        if (text.contains("mixin") && (text.contains("apply") || text.contains("transform")
                || text.contains("invalid") || text.contains("failed"))) {
            return "MIXIN / BYTECODE TRANSFORMATION";
        }
        if (throwable.contains("concurrentmodification") || throwable.contains("rejectedexecution")
                || text.contains("wrong thread") || text.contains("called on wrong thread")
                || text.replace("java.util.concurrent.", "").contains("concurrent") || text.contains("thread violation")) {
            return "THREADING / LIFECYCLE";
        }
        if (throwable.contains("socket") || throwable.contains("connectexception") || throwable.contains("timeoutexception")
                || text.contains("connection reset") || text.contains("connection refused")
                || text.contains("timed out") || text.contains("protocol")) {
            return "NETWORK / PROTOCOL";
        }
        if (throwable.contains("filenotfound") || text.contains("filenotfoundexception")
                || text.contains("could not find") || text.contains("missing resource")) {
            return "MISSING RESOURCE / FILE";
        }
        // A JSON-related exception type is sufficient, but plain text needs "json" plus a parse,
        // syntax or malformed word.
        if (throwable.contains("json") || (text.contains("json") && (text.contains("parse") || text.contains("syntax") || text.contains("malformed")))) {
            return "DATA / JSON PARSE";
        }
        if (text.contains("recipe") || text.contains("ingredient")) {
            return "RECIPE / DATA REGISTRATION";
        }
        if (text.contains("registry") || (text.contains("registering") && text.contains("failed"))) {
            return "REGISTRY / INITIALIZATION";
        }
        if (text.contains("resource reload") || text.contains("reload listener") || text.contains("reloadlistener")) {
            return "RESOURCE RELOAD / LIFECYCLE";
        }
        if (text.contains("watchdog") || text.contains("can't keep up") || text.contains("server overloaded")
                || text.contains("ticks behind")) {
            return "SERVER STALL / TICK PERFORMANCE";
        }
        // These type-only fallbacks run after every text rule, so any matching keyword in the
        // message overrides them.
        if (throwable.contains("nullpointerexception")) return "NULL STATE / DEREFERENCE";
        if (throwable.contains("indexoutofbounds") || throwable.contains("arrayindexoutofbounds")) {
            return "INVALID INDEX / DATA ASSUMPTION";
        }
        if (throwable.contains("illegalstateexception")) return "INVALID STATE / LIFECYCLE";
        if (throwable.contains("illegalargumentexception")) return "INVALID ARGUMENT / DATA";
        if (throwable.contains("ioexception")) return "I/O FAILURE";
        return "UNKNOWN ERROR";
    }

    private static List<SourceCandidate> locateSources(String logger, String message, Throwable thrown) {
        LinkedHashMap<String, SourceCandidate> candidates = new LinkedHashMap<>();

        if (thrown != null) {
            // Root first, then the outer throwable, so the innermost failing frames are considered
            // first.
            List<Throwable> spine = new ArrayList<>();
            Throwable root = rootCause(thrown);
            if (root != null) spine.add(root);
            // Skips the duplicate when the throwable has no cause and root is the same object.
            if (root != thrown) spine.add(thrown);
            for (Throwable throwable : spine) {
                for (StackTraceElement frame : throwable.getStackTrace()) {
                    // The limit of three counts across both throwables, which is why the outer
                    // loop checks it again.
                    if (candidates.size() >= MAX_CANDIDATES) break;
                    String owner = frame.getClassName();
                    // JDK, game, loader and library frames are skipped so they are never blamed as
                    // the source.
                    if (isInfrastructure(owner)) continue;
                    SourceCandidate candidate = sourceForClass(owner);
                    if (candidate != null && !candidate.isTelreRex()) {
                        // Keyed by stableKey, so many frames from one mod collapse into one entry
                        // that keeps the first frame's class.
                        candidates.putIfAbsent(candidate.stableKey(), candidate);
                    }
                }
                if (candidates.size() >= MAX_CANDIDATES) break;
            }
        }

        // The logger name is tried only when no stack frame produced a candidate and it looks like
        // a dotted class name.
        if (candidates.isEmpty() && looksLikeClassName(logger) && !isInfrastructure(logger)) {
            SourceCandidate logSource = sourceForClass(logger);
            if (logSource != null && !logSource.isTelreRex()) {
                candidates.putIfAbsent(logSource.stableKey(), logSource);
            }
        }

        // Last resort: a mod id named in the message text, for example "failed from mod
        // examplemod" gives a candidate labelled "examplemod [examplemod]" with no jar or class.
        if (candidates.isEmpty()) {
            Matcher matcher = MESSAGE_MOD_PATTERN.matcher(message);
            if (matcher.find()) {
                String id = matcher.group(1);
                candidates.put(id, new SourceCandidate(id, id, null, null));
            }
        }

        // Candidates are found root-cause frames first, then the outer throwable's frames, so the
        // failing mod stays at index 0. That first entry becomes "likely source", operator target
        // and fingerprint key; the order must not be changed casually.
        return List.copyOf(candidates.values());
    }

    /**
     * Resolution order is Forge mod metadata for the class's jar, then a package alias, then the
     * jar name without its version, then the bare class name. Null is returned only for an
     * infrastructure jar with no alias.
     */
    private static SourceCandidate sourceForClass(String className) {
        String jar = jarForClass(className);
        ModDescriptor mod = jar == null ? null : modForJar(jar);
        if (mod != null) return new SourceCandidate(mod.displayName, mod.modId, mod.jarName, className);

        String known = aliasForPackage(className);
        // The jar may be null here when the class could not be located in a jar.
        if (known != null) return new SourceCandidate(known, null, jar, className);

        if (jar != null) {
            if (isInfrastructureJar(jar)) return null;
            return new SourceCandidate(stripJarVersion(jar), null, jar, className);
        }

        // Used when the class cannot be loaded or does not come from a jar, such as classes loaded
        // from directories.
        return new SourceCandidate(className, null, null, className);
    }

    private static String jarForClass(String className) {
        try {
            // Loaded without initialization so static initializers of the inspected class are not
            // run; any failure yields null.
            Class<?> type = Class.forName(className, false, Thread.currentThread().getContextClassLoader());
            try {
                if (type.getProtectionDomain() != null && type.getProtectionDomain().getCodeSource() != null) {
                    URL codeSource = type.getProtectionDomain().getCodeSource().getLocation();
                    String fromUrl = extractJar(codeSource == null ? null : codeSource.toString());
                    if (fromUrl != null) return fromUrl;
                }
            } catch (Throwable ignored) {
                // Fall back to the class resource URL.
            }

            try {
                // Fallback: a class loaded from a jar has a resource URL of the form
                // "jar:...x.jar!/path/Name.class".
                String resource = '/' + className.replace('.', '/') + ".class";
                URL classUrl = type.getResource(resource);
                return extractJar(classUrl == null ? null : classUrl.toString());
            } catch (Throwable ignored) {
                return null;
            }
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * The last match wins, so for nested URLs such as "outer.jar!/inner.jar!/..." the innermost
     * jar is chosen. An encoded "%23" is turned back into "#" because the pattern stops at "%".
     */
    private static String extractJar(String url) {
        if (url == null) return null;
        Matcher matcher = JAR_PATTERN.matcher(url.replace("%23", "#"));
        String found = null;
        while (matcher.find()) found = matcher.group(1);
        return found;
    }

    private static ModDescriptor modForJar(String jarName) {
        if (jarName == null) return null;
        Map<String, ModDescriptor> mods = forgeModsByJar();
        // Exact match on the lower-cased file name first; the fuzzy scan below runs only if that
        // misses.
        ModDescriptor exact = mods.get(jarName.toLowerCase(Locale.ROOT));
        if (exact != null) return exact;

        // Drops a "-mod" suffix, for example "foo-mod.jar" becomes "foo.jar". The first map entry
        // (ModList order) whose key contains, or is contained in, that name is returned.
        String normalized = jarName.toLowerCase(Locale.ROOT).replace("-mod.jar", ".jar");
        for (Map.Entry<String, ModDescriptor> entry : mods.entrySet()) {
            if (entry.getKey().equals(normalized) || normalized.contains(entry.getKey())
                    || entry.getKey().contains(normalized)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Double-checked cache: a non-empty map is returned without retrying, and an empty one is
     * rebuilt at most once per 10 seconds.
     */
    private static Map<String, ModDescriptor> forgeModsByJar() {
        long now = System.currentTimeMillis();
        Map<String, ModDescriptor> cached = modsByJar;
        if (!cached.isEmpty() || now - modsByJarBuiltAt < 10_000L) return cached;

        synchronized (TelreRexTriage.class) {
            cached = modsByJar;
            if (!cached.isEmpty() || now - modsByJarBuiltAt < 10_000L) return cached;
            // Stamped before the attempt so that a failing or empty build also waits 10 seconds
            // before the next try.
            modsByJarBuiltAt = now;
            try {
                // Forge is reached through reflection, so any failure here (for example when the
                // class is absent) just returns the cached map.
                Class<?> modListClass = Class.forName("net.minecraftforge.fml.ModList");
                Object modList = modListClass.getMethod("get").invoke(null);
                Object modsValue = modListClass.getMethod("getMods").invoke(modList);
                if (!(modsValue instanceof Collection<?> collection)) return cached;

                Map<String, ModDescriptor> built = new LinkedHashMap<>();
                for (Object info : collection) {
                    try {
                        // A mod whose display name cannot be read is still mapped, labelled by its
                        // id.
                        String modId = String.valueOf(info.getClass().getMethod("getModId").invoke(info));
                        String displayName;
                        try {
                            displayName = String.valueOf(info.getClass().getMethod("getDisplayName").invoke(info));
                        } catch (Throwable ignored) {
                            displayName = modId;
                        }

                        // Walks info -> owning file -> mod file -> path; an error at any link
                        // drops only this mod via the inner catch.
                        Object owningFile = info.getClass().getMethod("getOwningFile").invoke(info);
                        Object modFile = owningFile.getClass().getMethod("getFile").invoke(owningFile);
                        Object filePath = modFile.getClass().getMethod("getFilePath").invoke(modFile);
                        String jarName = Path.of(String.valueOf(filePath)).getFileName().toString();
                        // Keys are lower-case file names; putIfAbsent lets the first mod listed in
                        // a multi-mod jar own that jar.
                        built.putIfAbsent(jarName.toLowerCase(Locale.ROOT),
                                new ModDescriptor(modId, displayName, jarName));
                    } catch (Throwable ignored) {
                        // A single malformed metadata object should not hide the remaining mod map.
                    }
                }
                // An empty build publishes an empty map, which re-enables the 10-second retry.
                modsByJar = Collections.unmodifiableMap(built);
                return modsByJar;
            } catch (Throwable ignored) {
                return cached;
            }
        }
    }

    /**
     * A null name counts as infrastructure so callers skip it.
     */
    private static boolean isInfrastructure(String className) {
        if (className == null) return true;
        return className.startsWith("java.") || className.startsWith("javax.") || className.startsWith("jdk.")
                || className.startsWith("sun.") || className.startsWith("net.minecraft.")
                || className.startsWith("net.minecraftforge.") || className.startsWith("cpw.mods.")
                || className.startsWith("org.apache.logging.") || className.startsWith("org.spongepowered.asm.")
                || className.startsWith("com.mojang.") || className.startsWith("io.netty.")
                || className.startsWith("org.lwjgl.") || className.startsWith("com.google.")
                || className.startsWith("org.objectweb.asm.") || className.startsWith("org.apache.commons.")
                || className.startsWith("org.jetbrains.") || className.startsWith("org.joml.")
                || className.startsWith("com.electronwill.nightconfig.")
                || className.startsWith("com.github.benmanes.caffeine.")
                || className.startsWith("com.llamalad7.mixinextras.")
                || className.startsWith("it.unimi.dsi.fastutil.");
    }

    /**
     * File-name prefixes of the game, loader and bundled libraries; checked only after mod
     * metadata and package aliases have failed.
     */
    private static boolean isInfrastructureJar(String jarName) {
        String jar = jarName.toLowerCase(Locale.ROOT);
        return jar.startsWith("client-") || jar.startsWith("server-") || jar.startsWith("forge-")
                || jar.startsWith("fmlcore-") || jar.startsWith("javafmllanguage-")
                || jar.startsWith("eventbus-") || jar.startsWith("log4j-") || jar.startsWith("mixin-")
                || jar.startsWith("nightconfig-") || jar.startsWith("asm-") || jar.startsWith("commons-")
                || jar.startsWith("caffeine-") || jar.startsWith("gson-") || jar.startsWith("fastutil-");
    }

    /**
     * Labels for known packages, used when the jar cannot be tied to a Forge mod; the TelreRex
     * alias is later dropped by isTelreRex.
     */
    private static String aliasForPackage(String className) {
        if (className.startsWith("mrtjp.projectred.")) return "ProjectRed";
        if (className.startsWith("codechicken.lib.")) return "CodeChickenLib";
        if (className.startsWith("dev.emi.emi.")) return "EMI";
        if (className.startsWith("org.sinytra.connector.")) return "Sinytra Connector";
        if (className.startsWith("net.fabricmc.fabric.")) return "Fabric API / Connector layer";
        if (className.startsWith("com.simibubi.create.")) return "Create";
        if (className.startsWith("me.jellysquid.mods.sodium.") || className.startsWith("org.embeddedt.embeddium.")) {
            return "Embeddium / Sodium code path";
        }
        if (className.startsWith("net.irisshaders.iris.")) return "Oculus / Iris code path";
        if (className.startsWith("dev.telrerex.")) return "TelreRex";
        return null;
    }

    private static String operatorAction(String category, List<SourceCandidate> sources) {
        // The first candidate is the one named; with none, the advice points back at the logger or
        // stack trace.
        String first = sources.isEmpty() ? "the logger/stack trace named above" : sources.get(0).shortLabel();
        String action;
        switch (category) {
            case "MISSING / INCOMPATIBLE CLASS" -> action = "Check whether " + first
                    + " expects a missing dependency, optional compat target, or different mod version.";
            case "MIXIN / BYTECODE TRANSFORMATION" -> action = "Start with " + first
                    + "; check transformer/mixin version compatibility and conflicting mods before disabling safeguards.";
            // Memory and stall advice does not name a source, since the owning frame is a weak
            // signal for those.
            case "MEMORY EXHAUSTION" -> action = "Check heap pressure/GC and capture a profiler or heap report before changing memory settings blindly.";
            case "RECURSION / STACK EXHAUSTION" -> action = "Start with " + first
                    + "; inspect recursive callbacks/mixins and preserve the full stack trace.";
            case "THREADING / LIFECYCLE", "RESOURCE RELOAD / LIFECYCLE" -> action = "Start with " + first
                    + "; inspect/update that mod or its compat path and reproduce under the same reload/startup phase.";
            case "NETWORK / PROTOCOL" -> action = "Check client/server mod-version parity, endpoint/protocol state, and " + first
                    + " before blaming TPS.";
            case "RECIPE / DATA REGISTRATION", "DATA / JSON PARSE", "REGISTRY / INITIALIZATION" -> action = "Start with " + first
                    + "; inspect recipes/datapacks/KubeJS/registration data and reproduce with the failing entry if possible.";
            case "SERVER STALL / TICK PERFORMANCE" -> action = "Capture MSPT and a profiler trace; use the hottest server-thread path rather than this message alone to assign blame.";
            case "MISSING RESOURCE / FILE" -> action = "Start with " + first
                    + "; verify the expected resource/file exists and that the installed mod/resource-pack versions match.";
            // Covers the generic exception categories and UNKNOWN ERROR.
            default -> action = "Start with " + first
                    + "; preserve the original stack trace and test/update that mod or compat path first. Attribution is probable, not proven.";
        }
        return action;
    }

    /**
     * Lock-free per-key check. Zero means never emitted. Example: last emission at 1000 ms, a new
     * event at 20000 ms is refused (19000 < 30000), one at 31001 ms is accepted.
     */
    private static boolean claim(String fingerprint) {
        long now = System.currentTimeMillis();
        AtomicLong lastTimestamp = LAST_EMITTED.computeIfAbsent(fingerprint, ignored -> new AtomicLong(0L));
        while (true) {
            long previous = lastTimestamp.get();
            if (previous != 0L && now - previous < REPEAT_COOLDOWN_MS) return false;
            // Only the thread whose compare-and-set wins returns true; a losing thread rereads and
            // sees the new timestamp, so concurrent duplicates are refused.
            if (lastTimestamp.compareAndSet(previous, now)) return true;
        }
    }

    /**
     * Opens, appends and closes the file for each report; the knownRule flag only changes the
     * header line.
     */
    private static void writeReport(Analysis analysis, boolean knownRule) {
        synchronized (REPORT_LOCK) {
            try {
                // Recreated every time so a deleted logs directory does not stop reporting.
                Files.createDirectories(REPORT_PATH.getParent());
                try (BufferedWriter writer = Files.newBufferedWriter(REPORT_PATH, StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.APPEND)) {
                    writer.write("[" + Instant.now() + "] " + (knownRule ? "KNOWN-RULE CAUSE POINTER"
                            : "UNCATALOGUED EVENT TRIAGE"));
                    writer.newLine();
                    writer.write("  level=" + analysis.level + " category=" + analysis.category
                            + " thread=" + analysis.threadName);
                    writer.newLine();
                    writer.write("  logger=" + analysis.logger);
                    writer.newLine();
                    writer.write("  message=" + analysis.message);
                    writer.newLine();
                    writer.write("  exception=" + analysis.exception);
                    writer.newLine();
                    writer.write("  likelySource=" + (analysis.sources.isEmpty()
                            ? "unresolved" : analysis.sources.get(0).fullLabel()));
                    writer.newLine();
                    writer.write("  causePath=" + analysis.causePath());
                    writer.newLine();
                    writer.write("  operatorAction=" + analysis.operatorAction);
                    writer.newLine();
                    writer.write("  confidence=heuristic; stack ownership is a lead, not proof of root cause");
                    writer.newLine();
                    writer.newLine();
                }
            } catch (Throwable thrown) {
                // Write failures are swallowed so logging never throws; only the first one is
                // printed.
                if (REPORT_FAILURE_REPORTED.compareAndSet(false, true)) {
                    TelreRexLog.systemErr("Could not write logs/telrerex-triage.log: " + thrown, thrown);
                }
            }
        }
    }

    /**
     * Order matters: UUIDs are replaced before the digit rule would break them up, and "0x" hex
     * before bare digits. For example, "Value 0x1F at 42" becomes "value <hex> at #".
     */
    private static String normalizeForFingerprint(String text) {
        return text.toLowerCase(Locale.ROOT)
                .replaceAll("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}", "<uuid>")
                .replaceAll("0x[0-9a-f]+", "<hex>")
                .replaceAll("\\d+", "#")
                .replaceAll("\\s+", " ")
                .trim();
    }

    /**
     * Removes ".jar", then a trailing version and anything after it. For example,
     * "create-1.20.1-0.5.1.jar" becomes "create" and "jei-mc1.20.1.jar" becomes "jei".
     */
    private static String stripJarVersion(String jarName) {
        return jarName.replaceFirst("(?i)\\.jar$", "")
                .replaceFirst("[-_](?:mc)?\\d+(?:\\.\\d+)+(?:[-+._].*)?$", "");
    }

    private static String singleLine(String value) {
        return value.replace('\r', ' ').replace('\n', ' ').replaceAll("\\s+", " ").trim();
    }

    /**
     * Null becomes ""; longer text keeps maxLength - 3 characters plus "...", so for 360 a long
     * message keeps 357 characters.
     */
    private static String truncate(String value, int maxLength) {
        String clean = singleLine(Objects.toString(value, ""));
        if (clean.length() <= maxLength) return clean;
        return clean.substring(0, Math.max(0, maxLength - 3)) + "...";
    }

    /**
     * Needs a dot after the first character and no spaces, for example "com.example.Foo" but not
     * "Server thread".
     */
    private static boolean looksLikeClassName(String value) {
        return value != null && value.indexOf('.') > 0 && value.indexOf(' ') < 0;
    }

    private static String blankTo(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }

    private record ModDescriptor(String modId, String displayName, String jarName) {
    }

    /**
     * Candidate source of an event; modId and jarName are null when they could not be resolved.
     */
    private record SourceCandidate(String displayName, String modId, String jarName, String className) {

        String shortLabel() {
            if (modId != null && !modId.isBlank()) return displayName + " [" + modId + "]";
            return displayName;
        }

        String fullLabel() {
            StringBuilder builder = new StringBuilder(shortLabel());
            if (jarName != null) builder.append(" (").append(jarName).append(')');
            if (className != null) builder.append(" :: ").append(className);
            return builder.toString();
        }

        /**
         * Dedup and fingerprint key: mod id first, then lower-cased jar name, then display name,
         * so frames from one mod share a key.
         */
        String stableKey() {
            if (modId != null && !modId.isBlank()) return modId;
            if (jarName != null && !jarName.isBlank()) return jarName.toLowerCase(Locale.ROOT);
            return displayName;
        }

        /**
         * Drops candidates that resolve to this mod itself, by id, display name or package.
         */
        boolean isTelreRex() {
            return "telrerex".equalsIgnoreCase(modId)
                    || displayName.toLowerCase(Locale.ROOT).contains("telrerex")
                    || (className != null && className.startsWith("dev.telrerex."));
        }
    }

    /**
     * Immutable result of analyze shared by the report writer and the summary.
     */
    private record Analysis(
            String level,
            String logger,
            String message,
            String threadName,
            String category,
            String exception,
            List<SourceCandidate> sources,
            String operatorAction,
            String fingerprint) {

        /**
         * Joins all candidates in order, for example "A [a] -> B", or "unresolved" when there are
         * none.
         */
        String causePath() {
            if (sources.isEmpty()) return "unresolved";
            StringBuilder builder = new StringBuilder();
            for (SourceCandidate source : sources) {
                if (builder.length() > 0) builder.append(" -> ");
                builder.append(source.shortLabel());
            }
            return builder.toString();
        }

        /**
         * One-line console form; the full path is added only when more than one source exists, and
         * the logger is shown instead when none was found.
         */
        String summary() {
            StringBuilder builder = new StringBuilder();
            builder.append("UNCATALOGUED HERESY TRIAGED | category=").append(category);
            if (!sources.isEmpty()) {
                builder.append(" | likely_source=").append(sources.get(0).shortLabel());
                if (sources.size() > 1) builder.append(" | path=").append(causePath());
            } else {
                builder.append(" | source_logger=").append(logger);
            }
            builder.append(" | exception=").append(exception);
            builder.append(" | thread=").append(threadName);
            builder.append(" | operator=").append(operatorAction);
            builder.append(" | details=logs/telrerex-triage.log");
            return builder.toString();
        }
    }
}
