// Stand-in for NeoForge 21.1 (mod loader host, not available here).
package net.neoforged.fml.event;

public interface IModBusEvent {
}
