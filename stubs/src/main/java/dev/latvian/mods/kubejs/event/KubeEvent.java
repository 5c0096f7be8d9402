// Stand-in for KubeJS (host mod, not available here).
package dev.latvian.mods.kubejs.event;

public interface KubeEvent {
}
