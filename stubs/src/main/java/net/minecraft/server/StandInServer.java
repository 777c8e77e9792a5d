// Stand-in for the Minecraft Forge dedicated server (neither is served by any registry here), the
// host's part and no more: it lists the mod classes it is given in ModList, constructs them as Forge
// does, posts RegisterCommandsEvent, then runs each line typed on its console as an operator's
// command, printing the feedback or the error, until input ends.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.moddiscovery.ModInfo;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StandInServer {
    private static final Logger LOGGER = LogManager.getLogger("StandInServer");

    private StandInServer() {
    }

    public static void main(final String[] modClassNames) throws Exception {
        final CommandDispatcher<CommandSourceStack> dispatcher = start(modClassNames);
        final CommandSourceStack console = new CommandSourceStack(4, message -> System.out.println(message.getString()));
        final BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            if (line.isBlank()) {
                continue;
            }
            try {
                dispatcher.execute(line.startsWith("/") ? line.substring(1) : line, console);
            } catch (final CommandSyntaxException exception) {
                System.out.println(exception.getMessage());
            }
        }
    }

    /** Loads the given @Mod classes and returns the dispatcher that holds their commands. */
    public static CommandDispatcher<CommandSourceStack> start(final String... modClassNames) throws Exception {
        final List<Class<?>> modClasses = new ArrayList<>();
        for (final String className : modClassNames) {
            final Class<?> modClass = Class.forName(className);
            final String modId = modClass.getAnnotation(Mod.class).value();
            final Path file = Path.of(modClass.getProtectionDomain().getCodeSource().getLocation().toURI());
            ModList.get().addMod(new ModInfo(modId, displayName(modClass, modId), file));
            modClasses.add(modClass);
        }
        for (final Class<?> modClass : modClasses) {
            LOGGER.info("Constructing mod {}", modClass.getName());
            modClass.getConstructor().newInstance();
        }
        final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        // Posted once; Forge posts it whenever the server rebuilds its commands, /reload included.
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        LOGGER.info("Done. Type a command, such as telrerex reload.");
        return dispatcher;
    }

    /** The displayName that a META-INF/mods.toml on the class path gives the mod id, else the id. */
    private static String displayName(final Class<?> modClass, final String modId) throws Exception {
        // Finds displayName only after modId in the same table; Forge's TOML reading takes keys in
        // any order.
        final Pattern declaration = Pattern.compile("modId\\s*=\\s*\"" + Pattern.quote(modId)
            + "\"[^\\[]*?displayName\\s*=\\s*\"([^\"]*)\"");
        for (final URL url : Collections.list(modClass.getClassLoader().getResources("META-INF/mods.toml"))) {
            try (InputStream stream = url.openStream()) {
                final Matcher matcher = declaration.matcher(new String(stream.readAllBytes(), StandardCharsets.UTF_8));
                if (matcher.find()) {
                    return matcher.group(1);
                }
            }
        }
        return modId;
    }
}
