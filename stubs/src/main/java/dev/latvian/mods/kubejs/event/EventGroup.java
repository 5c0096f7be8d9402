// Stand-in for KubeJS (host mod, not available here).
package dev.latvian.mods.kubejs.event;

import dev.latvian.mods.kubejs.script.ScriptType;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

/** A named group of event handlers, seen by scripts as a global (e.g. KuronomyEvents.transaction(...)). */
public final class EventGroup {
    public final String name;
    private final Map<String, EventHandler> handlers = new LinkedHashMap<>();

    private EventGroup(String name) { this.name = name; }

    public static EventGroup of(String name) { return new EventGroup(name); }

    public EventHandler server(String name, Supplier<Class<? extends KubeEvent>> eventType) {
        EventHandler handler = new EventHandler(this, name, ScriptType.SERVER, eventType);
        if (handlers.putIfAbsent(name, handler) != null) throw new IllegalStateException("Event handler '" + name + "' already exists in group '" + this.name + "'");
        return handler;
    }

    public Map<String, EventHandler> getHandlers() { return Collections.unmodifiableMap(handlers); }
}
