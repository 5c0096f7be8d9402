// Stand-in for KubeJS (host mod, not available here).
package dev.latvian.mods.kubejs.event;

import dev.latvian.mods.kubejs.script.ScriptType;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Supplier;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** One script event: scripts listen to it, the mod posts to it. */
public class EventHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger("KubeJS");

    public final EventGroup group;
    public final String name;
    public final ScriptType scriptType;
    public final Supplier<Class<? extends KubeEvent>> eventType;
    private final List<Consumer<KubeEvent>> listeners = new CopyOnWriteArrayList<>();

    EventHandler(EventGroup group, String name, ScriptType scriptType, Supplier<Class<? extends KubeEvent>> eventType) {
        this.group = group;
        this.name = name;
        this.scriptType = scriptType;
        this.eventType = eventType;
    }

    public boolean hasListeners() { return !listeners.isEmpty(); }

    /** Adds a script listener. */
    public void listen(Consumer<KubeEvent> listener) { listeners.add(listener); }

    /** Removes every script listener (the scripts are reloaded or unloaded). */
    public void clear() { listeners.clear(); }

    /** Runs every listener in order; a failing listener is logged as a script error and the rest still run. */
    public void post(KubeEvent event) {
        for (Consumer<KubeEvent> listener : listeners) {
            try {
                listener.accept(event);
            } catch (RuntimeException error) {
                LOGGER.error("Error in '{}.{}' listener", group.name, name, error);
            }
        }
    }
}
