// Stand-in for KubeJS (host mod, not available here).
package dev.latvian.mods.kubejs.script;

public interface BindingRegistry {
    /** The kind of scripts the bindings are for. */
    ScriptType type();

    /** Makes value visible to those scripts as a global named name. */
    void add(String name, Object value);
}
