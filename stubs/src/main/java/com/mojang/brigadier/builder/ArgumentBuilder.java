// Stand-in for Brigadier's ArgumentBuilder (not served by any registry here). A builder is its own
// node in the command tree: the words it accepts, who may use it, what it runs, what may follow.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final List<ArgumentBuilder<S, ?>> arguments = new ArrayList<>();
    private Predicate<S> requirement = source -> true;
    private Command<S> command;

    /**
     * Brigadier's then also throws once a redirect is set; this stub has none.
     */
    public T then(final ArgumentBuilder<S, ?> argument) {
        arguments.add(argument);
        return getThis();
    }

    public T requires(final Predicate<S> requirement) {
        this.requirement = requirement;
        return getThis();
    }

    public T executes(final Command<S> command) {
        this.command = command;
        return getThis();
    }

    public List<ArgumentBuilder<S, ?>> getArguments() {
        return arguments;
    }

    public Predicate<S> getRequirement() {
        return requirement;
    }

    public Command<S> getCommand() {
        return command;
    }

    /** The name the parsed value is stored under. */
    public abstract String getName();

    /** The value of one typed word, or null when this node does not accept it. */
    public abstract Object parse(String word) throws CommandSyntaxException;

    protected abstract T getThis();
}
