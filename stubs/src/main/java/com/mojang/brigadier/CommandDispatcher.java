// Stand-in for Brigadier's CommandDispatcher (not served by any registry here): walks a typed line
// word by word through the registered tree, skipping nodes whose requirement the source fails, and
// runs the command of the node the line ends on.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    public void register(final LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    public int execute(final String input, final S source) throws CommandSyntaxException {
        final Map<String, Object> arguments = new HashMap<>();
        List<ArgumentBuilder<S, ?>> children = roots;
        ArgumentBuilder<S, ?> node = null;
        // Any run of whitespace separates words here; Brigadier requires exactly one space between
        // arguments.
        for (final String word : input.trim().split("\\s+")) {
            ArgumentBuilder<S, ?> next = null;
            for (final ArgumentBuilder<S, ?> child : children) {
                final Object value = child.getRequirement().test(source) ? child.parse(word) : null;
                if (value != null) {
                    arguments.put(child.getName(), value);
                    next = child;
                    break;
                }
            }
            if (next == null) {
                throw new CommandSyntaxException("Unknown command: '" + word + "' in '" + input + "'");
            }
            node = next;
            children = next.getArguments();
        }
        if (node.getCommand() == null) {
            throw new CommandSyntaxException("Incomplete command: '" + input + "'");
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }
}
