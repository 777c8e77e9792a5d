package dev.telrerex;

import com.mojang.brigadier.CommandDispatcher;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.StandInServer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.moddiscovery.ModInfo;
import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.Assertions;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * The stand-in server with TelreRex loaded, once for all tests, in target/test-run. Beside TelreRex
 * the host lists the mod "connectormod", whose file is the JUnit API jar, so frames of
 * org.junit.jupiter.api classes belong to a listed mod.
 */
final class TelreRexHost {
    static final Path CONFIG = Path.of("config", "telrerex-rules.json");
    static final CommandDispatcher<CommandSourceStack> DISPATCHER;
    static final List<String> STARTUP_LOG;
    static final String CONFIG_AT_START;

    static {
        // Runs once, on first use of any member, so every test class shares this server, log and
        // dispatcher. A failure here is thrown as ExceptionInInitializerError and each later use
        // as NoClassDefFoundError.
        try {
            // Log4j starts first and empties test.log, so the file then holds the start alone.
            LogManager.getContext(false);
            // A first start: no config file, no triage report.
            Files.deleteIfExists(CONFIG);
            Files.deleteIfExists(Path.of("logs", "telrerex-triage.log"));
            // Listed before start() so ModList already holds it when TelreRex is constructed.
            final Path junitApi = Path.of(Assertions.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            ModList.get().addMod(new ModInfo("connectormod", "Sinytra Connector", junitApi));
            DISPATCHER = StandInServer.start(TelreRex.class.getName());
            STARTUP_LOG = read("test.log").lines().toList();
            // Throws NoSuchFileException, failing the whole host, if the mod wrote no config on
            // start.
            CONFIG_AT_START = Files.readString(CONFIG);
        } catch (final Exception exception) {
            throw new ExceptionInInitializerError(exception);
        }
    }

    private TelreRexHost() {
    }

    interface Action {
        void run() throws Exception;
    }

    /** The lines that Log4j wrote while the action ran, as "LEVEL logger message". */
    static List<String> during(final Action action) throws Exception {
        // A character offset into the decoded text; the substring is only the action's lines while
        // test.log is just appended to.
        final int start = read("test.log").length();
        action.run();
        return read("test.log").substring(start).lines().toList();
    }

    /** Runs a typed command as a source of that permission level and returns its feedback. */
    static List<String> command(final String line, final int permissionLevel) throws Exception {
        final List<String> feedback = new ArrayList<>();
        DISPATCHER.execute(line, new CommandSourceStack(permissionLevel, (Component message) -> feedback.add(message.getString())));
        return feedback;
    }

    /** Writes the user's config file and reloads it as /telrerex reload does. */
    static void useConfig(final String json) throws Exception {
        Files.writeString(CONFIG, json);
        // Level 4 is above the level 2 that the command requires.
        command("telrerex reload", 4);
    }

    /** Back to the bundled rules, as on a first start. */
    static void restoreConfig() throws IOException {
        Files.deleteIfExists(CONFIG);
        TelreRexConfig.loadOrCreate();
    }

    /** A file in the server's working folder, or "" while there is none. */
    static String read(final String path) throws IOException {
        return Files.exists(Path.of(path)) ? Files.readString(Path.of(path)) : "";
    }

    /**
     * The bundled rules as text; a missing resource gives a null stream and a NullPointerException
     * here.
     */
    static String bundled() throws IOException {
        try (var input = TelreRexHost.class.getResourceAsStream("/default-telrerex-rules.json")) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * False for an empty list.
     */
    static boolean anyContains(final List<String> lines, final String text) {
        return lines.stream().anyMatch(line -> line.contains(text));
    }
}
