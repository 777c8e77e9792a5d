// Stand-in for Brigadier's CommandSyntaxException (not served by any registry here): a typed line
// that the dispatcher cannot parse.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(final String message) {
        super(message);
    }
}
