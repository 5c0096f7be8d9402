// Stand-in for KubeJS (host mod, not available here).
package dev.latvian.mods.kubejs.script;

public enum ScriptType {
    STARTUP, SERVER, CLIENT
}
