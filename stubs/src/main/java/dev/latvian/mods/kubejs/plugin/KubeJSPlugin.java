// Stand-in for KubeJS (host mod, not available here).
package dev.latvian.mods.kubejs.plugin;

import dev.latvian.mods.kubejs.event.EventGroupRegistry;
import dev.latvian.mods.kubejs.script.BindingRegistry;

public interface KubeJSPlugin {
    default void init() {}
    default void registerEvents(EventGroupRegistry registry) {}
    default void registerBindings(BindingRegistry bindings) {}
}
