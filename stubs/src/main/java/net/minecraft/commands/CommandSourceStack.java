// Stand-in for Minecraft's CommandSourceStack (Minecraft is not served by any registry here): who
// typed a command, at which permission level, and where its feedback goes.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

import java.util.function.Consumer;
import java.util.function.Supplier;

public class CommandSourceStack {
    private final int permissionLevel;
    private final Consumer<Component> feedback;

    public CommandSourceStack(final int permissionLevel, final Consumer<Component> feedback) {
        this.permissionLevel = permissionLevel;
        this.feedback = feedback;
    }

    public boolean hasPermission(final int level) {
        return permissionLevel >= level;
    }

    /**
     * Ignores broadcastToAdmins; Minecraft may also notify operators.
     */
    public void sendSuccess(final Supplier<Component> message, final boolean broadcastToAdmins) {
        feedback.accept(message.get());
    }
}
