/*
 * Forge mod entry point: loads the rules, installs the log appender and registers the telrerex
 * command, printing any constructor failure to standard error instead of throwing it. The reload
 * subcommand rereads the rules file, and test logs a synthetic WARN or ERROR under an outside
 * logger name so the appender treats it as foreign output. Minecraft command-source and chat types
 * are reached only by reflection, trying two known method names and then any public method of the
 * right shape.
 */
package dev.telrerex;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.function.Supplier;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.fml.common.Mod;

@Mod(TelreRex.MOD_ID)
public final class TelreRex {
    public static final String MOD_ID = "telrerex";
    public static final String LOGGER_NAME = "TelreRex";

    public TelreRex() {
        try {
            // Rules are loaded before the appender goes in, so the first intercepted event is
            // judged against the file's rules rather than the empty initial config.
            TelreRexConfig.loadOrCreate();
            // install throws when Log4j Core cannot be hooked, which skips the listener below, so
            // the command is then never registered.
            TelreRexAppender.install();
            MinecraftForge.EVENT_BUS.addListener(this::registerCommands);
            TelreRexLog.info("Machine Spirit fully manifested. Known heresy will now receive commentary.");
        } catch (Throwable throwable) {
            TelreRexLog.systemErr("TelreRex runtime manifestation failed: " + throwable, throwable);
        }
    }

    private void registerCommands(final RegisterCommandsEvent event) {
        try {
            // The dispatcher is raw and the builders are typed on Object, so no Minecraft source
            // class is named here; sources reach the lambdas and hasPermission as plain Objects.
            final CommandDispatcher dispatcher = event.getDispatcher();
            // The requires check gates the whole tree, so both subcommands are refused whenever
            // hasPermission answers false, including when no permission method can be found.
            final LiteralArgumentBuilder<Object> command = LiteralArgumentBuilder.literal(MOD_ID)
                .requires(source -> hasPermission(source, 2));

            command.then(LiteralArgumentBuilder.literal("reload")
                .executes(context -> {
                    // loadOrCreate catches its own failures and falls back to bundled rules, so
                    // this returns normally and the reload reply below is sent either way.
                    TelreRexConfig.loadOrCreate();
                    TelreRexLog.info("Rites reloaded. The Machine Spirit has reconsidered its opinions.");
                    trySendSuccess(context.getSource(), "[TelreRex] rules reloaded");
                    return 1;
                }));

            command.then(LiteralArgumentBuilder.literal("test")
                .then(RequiredArgumentBuilder.argument("level", StringArgumentType.word())
                    .executes(context -> {
                        final String level = StringArgumentType.getString(context, "level");
                        // Only ERROR, in any case, selects the error text and level; any other
                        // word, such as warn or fatal, produces a WARN.
                        final String message = "ERROR".equalsIgnoreCase(level)
                            ? "Synthetic error requested by the Magos."
                            : "Synthetic warning requested by the Magos.";
                        // The logger name differs from TelreRex.LOGGER_NAME, so the appender does
                        // not skip this event as its own output.
                        TelreRexLog.external("TelreRexTestSubject", "ERROR".equalsIgnoreCase(level) ? "ERROR" : "WARN", message);
                        return 1;
                    })));

            dispatcher.register(command);
        } catch (Throwable throwable) {
            TelreRexLog.warn("Command rites failed: " + throwable.getClass().getSimpleName() + ": " + throwable.getMessage());
        }
    }

    /**
     * Asks the source for permission by reflection: the two listed names first, then any public
     * instance method of shape boolean(int). A null source, no candidate or any reflection failure
     * yields false, and Boolean.TRUE.equals also turns a null answer into false.
     */
    private static boolean hasPermission(final Object source, final int level) {
        if (source == null) {
            return false;
        }
        try {
            // Deobfuscated name first, then the SRG name.
            for (final String methodName : new String[] { "hasPermission", "m_6761_" }) {
                try {
                    Method method = source.getClass().getMethod(methodName, int.class);
                    // A name that exists but is static or not boolean falls through to the next
                    // name; an exception from invoke is not NoSuchMethodException, so it reaches
                    // the outer catch and returns false without the scan below.
                    if (!Modifier.isStatic(method.getModifiers()) && method.getReturnType() == boolean.class) {
                        return Boolean.TRUE.equals(method.invoke(source, level));
                    }
                } catch (final NoSuchMethodException ignored) {
                    // Try the next known binding.
                }
            }

            // getMethods returns methods in no fixed order, so if the source has several
            // boolean(int) methods, the first one that answers decides.
            for (final Method method : source.getClass().getMethods()) {
                final Class<?>[] parameters = method.getParameterTypes();
                if (Modifier.isStatic(method.getModifiers()) || method.getReturnType() != boolean.class
                    || parameters.length != 1 || parameters[0] != int.class) {
                    continue;
                }
                try {
                    final Object allowed = method.invoke(source, level);
                    if (allowed instanceof Boolean permitted) {
                        return permitted;
                    }
                } catch (final Throwable ignored) {
                    // Continue scanning for another boolean permission probe.
                }
            }
            return false;
        } catch (final Throwable throwable) {
            return false;
        }
    }

    /**
     * Sends the message as feedback with false as the boolean argument, through methods named
     * sendSuccess or m_288197_ first, then any public void(Supplier, boolean) method, stopping
     * after the first call that completes.
     */
    private static void trySendSuccess(final Object source, final String message) {
        if (source == null) {
            return;
        }
        final Object component = literalComponent(message);
        if (component == null) {
            return;
        }
        final Supplier<Object> messageSupplier = () -> component;

        try {
            for (final String methodName : new String[] { "sendSuccess", "m_288197_" }) {
                for (final Method method : source.getClass().getMethods()) {
                    if (!method.getName().equals(methodName)) {
                        continue;
                    }
                    if (tryInvokeSendSuccess(method, source, messageSupplier)) {
                        return;
                    }
                }
            }

            for (final Method method : source.getClass().getMethods()) {
                if (tryInvokeSendSuccess(method, source, messageSupplier)) {
                    return;
                }
            }
        } catch (final Throwable ignored) {
            // Command feedback is optional across Minecraft mapping changes.
        }
    }

    /**
     * Accepts only non-static void(Supplier, boolean) methods; an exception thrown inside the call
     * also yields false, so the caller moves on to the next candidate.
     */
    private static boolean tryInvokeSendSuccess(final Method method, final Object source, final Supplier<Object> supplier) {
        try {
            final Class<?>[] parameters = method.getParameterTypes();
            if (Modifier.isStatic(method.getModifiers()) || method.getReturnType() != void.class
                || parameters.length != 2 || !Supplier.class.isAssignableFrom(parameters[0]) || parameters[1] != boolean.class) {
                return false;
            }
            method.invoke(source, supplier, false);
            return true;
        } catch (final Throwable ignored) {
            return false;
        }
    }

    /**
     * Builds a chat component through a static one-String factory of the Component class, named
     * literal or m_237113_ first, then any such factory; returns null when the class or a usable
     * factory is missing, and trySendSuccess then sends nothing.
     */
    private static Object literalComponent(final String message) {
        try {
            final Class<?> componentType = Class.forName("net.minecraft.network.chat.Component");
            for (final String methodName : new String[] { "literal", "m_237113_" }) {
                try {
                    final Method method = componentType.getMethod(methodName, String.class);
                    if (Modifier.isStatic(method.getModifiers()) && componentType.isAssignableFrom(method.getReturnType())) {
                        return method.invoke(null, message);
                    }
                } catch (final NoSuchMethodException ignored) {
                    // Try the next known binding.
                }
            }
            for (final Method method : componentType.getMethods()) {
                final Class<?>[] parameters = method.getParameterTypes();
                if (Modifier.isStatic(method.getModifiers()) && parameters.length == 1 && parameters[0] == String.class
                    && componentType.isAssignableFrom(method.getReturnType())) {
                    try {
                        return method.invoke(null, message);
                    } catch (final Throwable ignored) {
                        // Keep looking for another compatible literal factory.
                    }
                }
            }
            return null;
        } catch (final Throwable throwable) {
            return null;
        }
    }
}
