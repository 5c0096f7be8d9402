// Stand-in for NeoForge 21.1 (mod loader host, not available here).
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/** Registered payloads, and their delivery inside one process: each payload is encoded and decoded on the way. */
public class NetworkRegistry {
    public enum Direction { TO_CLIENT, TO_SERVER }

    /** The client half of the process; null while no client runs. */
    public interface ClientHook {
        /** The server-side player of the local client, the sender of server-bound payloads; null when not joined. */
        ServerPlayer sender();
        /** Runs {@code handling} with the client's player on the client thread if {@code target} is the local player. */
        void deliver(ServerPlayer target, Consumer<Player> handling);
        /** The open-screen payload: the client builds the menu of that type from the extra data (null: none) and opens its screen. */
        void openMenu(ServerPlayer target, MenuType<?> type, int containerId, Component title, RegistryFriendlyByteBuf extraData);
        /** The server closed the target's menu: the client closes its screen. */
        void closeMenu(ServerPlayer target);
    }

    public static volatile ClientHook client;

    /**
     * The version is stored but never compared, unlike NeoForge, which checks that both sides
     * registered matching payload versions.
     */
    private record Entry<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                                                        IPayloadHandler<T> handler, Direction direction, String version) {}

    private record Context(Player player) implements IPayloadContext {}

    private static final Map<ResourceLocation, Entry<?>> PAYLOADS = new ConcurrentHashMap<>();

    static <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                                                         IPayloadHandler<T> handler, Direction direction, String version) {
        if (PAYLOADS.putIfAbsent(type.id(), new Entry<>(type, codec, handler, direction, version)) != null)
            throw new IllegalStateException("Payload " + type.id() + " is already registered");
    }

    /**
     * NeoForge writes to the player's connection, but here the payload is encoded and decoded in
     * memory and handed to the local client hook; with no client running it is encoded and then
     * dropped.
     */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        Entry<?> entry = entry(payload, Direction.TO_CLIENT);
        ClientHook hook = client;
        Delivery<?> delivery = transfer(entry, payload, player.server.registryAccess());
        if (hook != null) hook.deliver(player, delivery::run);
    }

    public static void sendToServer(CustomPacketPayload payload) {
        Entry<?> entry = entry(payload, Direction.TO_SERVER);
        ClientHook hook = client;
        ServerPlayer sender = hook == null ? null : hook.sender();
        if (sender == null) return;
        Delivery<?> delivery = transfer(entry, payload, sender.server.registryAccess());
        sender.server.execute(() -> delivery.run(sender));
    }

    private static Entry<?> entry(CustomPacketPayload payload, Direction direction) {
        Entry<?> entry = PAYLOADS.get(payload.type().id());
        if (entry == null || entry.direction() != direction)
            throw new IllegalArgumentException("No " + direction + " payload registered as " + payload.type().id());
        return entry;
    }

    private record Delivery<T extends CustomPacketPayload>(Entry<T> entry, T payload) {
        void run(Player receiver) { entry.handler().handle(payload, new Context(receiver)); }
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> Delivery<T> transfer(Entry<T> entry, CustomPacketPayload payload, RegistryAccess access) {
        ByteBuf raw = Unpooled.buffer();
        try {
            RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(raw, access);
            entry.codec().encode(buffer, (T) payload);
            T copy = entry.codec().decode(buffer);
            if (raw.isReadable())
                throw new IllegalStateException("Payload " + entry.type().id() + " left " + raw.readableBytes() + " bytes unread");
            return new Delivery<>(entry, copy);
        } finally {
            raw.release();
        }
    }
}
