/*
 * Bridges Kuronomy's NeoForge events into the KubeJS event group "KuronomyEvents" and gives server
 * scripts a KuronomyScriptApi binding named "Kuronomy". init registers one NeoForge listener per
 * event class. Each listener wraps the raw event in a Notice and posts it to the matching server
 * handler. Scripts read the original event through getData; which handler fired tells them the
 * event type, because every handler is declared with the same Notice class.
 */
package de.norvovex.kuronomics.integration.kubejs;

import de.norvovex.kuronomics.api.event.CompanyChangedEvent;
import de.norvovex.kuronomics.api.event.CompanyPaydayCompletedEvent;
import de.norvovex.kuronomics.api.event.ContractChangedEvent;
import de.norvovex.kuronomics.api.event.EconomyTransactionEvent;
import de.norvovex.kuronomics.api.event.JobChangedEvent;
import de.norvovex.kuronomics.api.event.JobTaskCompletedEvent;
import de.norvovex.kuronomics.api.event.PlayerPaydayCompletedEvent;
import de.norvovex.kuronomics.api.event.PropertyOwnershipChangedEvent;

import dev.latvian.mods.kubejs.event.EventGroup;
import dev.latvian.mods.kubejs.event.EventGroupRegistry;
import dev.latvian.mods.kubejs.event.EventHandler;
import dev.latvian.mods.kubejs.event.KubeEvent;
import dev.latvian.mods.kubejs.plugin.KubeJSPlugin;
import dev.latvian.mods.kubejs.script.BindingRegistry;
import dev.latvian.mods.kubejs.script.ScriptType;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/** Optional KubeJS adapter exposing Kuronomy events and a server script binding. */
public final class KuronomyKubeJSPlugin implements KubeJSPlugin {
    private static final EventGroup GROUP = EventGroup.of("KuronomyEvents");
    /**
     * Each handler below pairs with exactly one event class in init, for example transaction with
     * EconomyTransactionEvent.
     */
    private static final EventHandler TRANSACTION = GROUP.server("transaction", () -> Notice.class);
    private static final EventHandler PLAYER_PAYDAY = GROUP.server("playerPayday", () -> Notice.class);
    private static final EventHandler COMPANY_PAYDAY = GROUP.server("companyPayday", () -> Notice.class);
    private static final EventHandler COMPANY = GROUP.server("companyChanged", () -> Notice.class);
    private static final EventHandler JOB = GROUP.server("jobChanged", () -> Notice.class);
    private static final EventHandler TASK = GROUP.server("jobTaskCompleted", () -> Notice.class);
    private static final EventHandler CONTRACT = GROUP.server("contractChanged", () -> Notice.class);
    private static final EventHandler PROPERTY = GROUP.server("propertyChanged", () -> Notice.class);

    /** Wraps a Kuronomy event for KubeJS scripts. */
    public static final class Notice implements KubeEvent {
        private final Event data;
        public Notice(Event data) { this.data = data; }
        public Event getData() { return data; }
        /**
         * The server is looked up on each call rather than captured when the Notice is built.
         */
        public MinecraftServer getServer() { return ServerLifecycleHooks.getCurrentServer(); }
    }

    @Override public void registerEvents(EventGroupRegistry registry) { registry.register(GROUP); }
    @Override public void registerBindings(BindingRegistry bindings) {
        // Only server scripts get the binding; client and startup script types receive nothing.
        if (bindings.type() == ScriptType.SERVER) bindings.add("Kuronomy", new KuronomyScriptApi());
    }

    @Override public void init() {
        listen(EconomyTransactionEvent.class, TRANSACTION);
        listen(PlayerPaydayCompletedEvent.class, PLAYER_PAYDAY);
        listen(CompanyPaydayCompletedEvent.class, COMPANY_PAYDAY);
        listen(CompanyChangedEvent.class, COMPANY);
        listen(JobChangedEvent.class, JOB);
        listen(JobTaskCompletedEvent.class, TASK);
        listen(ContractChangedEvent.class, CONTRACT);
        listen(PropertyOwnershipChangedEvent.class, PROPERTY);
    }

    private static <E extends Event> void listen(Class<E> type, EventHandler handler) {
        // The hasListeners check skips creating and posting a Notice when no script subscribed.
        // The NeoForge listener itself stays registered either way, and it also receives
        // subclasses of the given event type.
        NeoForge.EVENT_BUS.addListener(type, event -> { if (handler.hasListeners()) handler.post(new Notice(event)); });
    }
}
