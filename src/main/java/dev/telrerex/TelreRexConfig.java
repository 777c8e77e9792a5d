/*
 * Keeps the active rule config in a volatile field read through get and replaces it wholesale on
 * each load. loadOrCreate copies the bundled default into config/telrerex-rules.json when the file
 * is absent, parses it with Gson reached by reflection, and appends bundled rules whose ids the
 * file lacks. On any failure the bundled rules, or an empty config, take over.
 */
package dev.telrerex;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public final class TelreRexConfig {
    private static final String FILE_NAME = "telrerex-rules.json";
    /**
     * Starts as an empty config so get has a value before the first load.
     */
    private static volatile TelreRexRuleConfig current = new TelreRexRuleConfig();

    private TelreRexConfig() {
    }

    public static TelreRexRuleConfig get() {
        return current;
    }

    /**
     * Synchronized so a reload from the command and the startup load cannot interleave; readers
     * see the old or new config whole, since only a finished object is assigned.
     */
    public static synchronized void loadOrCreate() {
        // The path is relative to the process working directory.
        final Path configPath = Path.of("config").resolve(FILE_NAME);
        try {
            if (Files.notExists(configPath)) {
                copyDefault(configPath);
            }

            final Object gson = createGson();
            TelreRexRuleConfig loaded;
            try (Reader reader = Files.newBufferedReader(configPath, StandardCharsets.UTF_8)) {
                loaded = parse(gson, reader);
            }
            // Gson gives null for an empty file, which becomes an empty config.
            if (loaded == null) {
                loaded = new TelreRexRuleConfig();
            }
            // Example: file ids a and b, bundled ids b and c; only c is appended, so the file's b
            // wins, and a bundled rule deleted from the file returns on the next load.
            mergeMissingRules(loaded, loadBundledDefaults(gson));
            current = loaded;
        } catch (final Throwable throwable) {
            // The fallback replaces the whole file, including its non-rule settings.
            TelreRexLog.error("Failed to load " + configPath + ". Falling back to bundled rules: " + throwable);
            try {
                final TelreRexRuleConfig fallback = loadBundledDefaults(createGson());
                current = fallback == null ? new TelreRexRuleConfig() : fallback;
            } catch (final Throwable fallbackFailure) {
                current = new TelreRexRuleConfig();
            }
        }
    }

    private static Object createGson() throws Exception {
        final Class<?> builderType = Class.forName("com.google.gson.GsonBuilder");
        Object builder = builderType.getConstructor().newInstance();
        builder = builderType.getMethod("setPrettyPrinting").invoke(builder);
        return builderType.getMethod("create").invoke(builder);
    }

    private static TelreRexRuleConfig parse(final Object gson, final Reader reader) throws Exception {
        final Object parsed = gson.getClass().getMethod("fromJson", Reader.class, Class.class)
            .invoke(gson, reader, TelreRexRuleConfig.class);
        return parsed instanceof TelreRexRuleConfig config ? config : null;
    }

    private static TelreRexRuleConfig loadBundledDefaults(final Object gson) throws Exception {
        try (InputStream input = TelreRexConfig.class.getResourceAsStream("/default-" + FILE_NAME)) {
            if (input == null) {
                return new TelreRexRuleConfig();
            }
            try (Reader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
                final TelreRexRuleConfig parsed = parse(gson, reader);
                return parsed == null ? new TelreRexRuleConfig() : parsed;
            }
        }
    }

    private static void mergeMissingRules(final TelreRexRuleConfig loaded, final TelreRexRuleConfig defaults) {
        if (loaded.rules == null) {
            loaded.rules = new ArrayList<>();
        }
        if (defaults == null || defaults.rules == null) {
            return;
        }

        final Set<String> existingIds = new HashSet<>();
        for (final TelreRexRule rule : loaded.rules) {
            if (rule != null && rule.id != null) {
                existingIds.add(rule.id);
            }
        }

        for (final TelreRexRule rule : defaults.rules) {
            // Bundled rules without an id are never merged; adding each id as it goes keeps a
            // repeated bundled id from being added twice.
            if (rule == null || rule.id == null || existingIds.contains(rule.id)) {
                continue;
            }
            loaded.rules.add(rule);
            existingIds.add(rule.id);
        }
    }

    private static void copyDefault(final Path configPath) throws Exception {
        Files.createDirectories(configPath.getParent());
        try (InputStream input = TelreRexConfig.class.getResourceAsStream("/default-" + FILE_NAME)) {
            if (input == null) {
                // Without the bundled resource, a minimal config with no rules is written.
                Files.writeString(configPath, "{\n"
                    + "  \"replyToUnmatchedErrors\": true,\n"
                    + "  \"replyToUnmatchedWarnings\": false,\n"
                    + "  \"rules\": []\n"
                    + "}\n", StandardCharsets.UTF_8);
                return;
            }
            Files.copy(input, configPath);
        }
    }
}
