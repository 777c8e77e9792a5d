// Stand-in for Forge's event bus (Forge is not served by any registry here). The stand-in host posts
// one kind of event, RegisterCommandsEvent, so every listener receives every posted event.
package net.minecraftforge.eventbus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class EventBus {
    private final List<Consumer<Object>> listeners = new CopyOnWriteArrayList<>();

    @SuppressWarnings("unchecked")
    public <T> void addListener(final Consumer<T> listener) {
        listeners.add((Consumer<Object>) listener);
    }

    public void post(final Object event) {
        for (final Consumer<Object> listener : listeners) {
            listener.accept(event);
        }
    }
}
