// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.server.network;

import com.mojang.logging.LogUtils;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MerchantMenu;

public class ServerGamePacketListenerImpl {
    protected final MinecraftServer server;
    protected final Connection connection;
    public ServerPlayer player;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player) {
        this.server = server;
        this.connection = connection;
        this.player = player;
        player.connection = this;
    }

    public Connection getConnection() { return connection; }

    public void tick() {
        player.doTick();
    }

    public void disconnect(Component reason) {
        if (!connection.isConnected()) return;
        connection.disconnect(reason);
        server.execute(() -> onDisconnect(reason));
    }

    /** The client's click on a slot of its open menu: applied to the same menu here, then the menu's contents go back as the answer. */
    public void handleContainerClick(int containerId, int slotNum, int buttonNum, ClickType clickType) {
        AbstractContainerMenu menu = player.containerMenu;
        if (menu.containerId != containerId) return;
        if (!player.isSpectator() && menu.stillValid(player)) menu.clicked(slotNum, buttonNum, clickType, player);
        // Always resends every slot here; the game compares the packet's state id and sends the
        // full contents only on a mismatch, otherwise just the changes.
        menu.sendAllDataToRemote();
    }

    /** The offer the player chose on the merchant screen: its costs move into the payment slots. */
    public void handleSelectTrade(int item) {
        if (player.containerMenu instanceof MerchantMenu menu && menu.stillValid(player)) {
            menu.setSelectionHint(item);
            menu.tryMoveItems(item);
        }
    }

    public void handleContainerClose(int containerId) {
        if (player.containerMenu.containerId == containerId) player.doCloseContainer();
    }

    public void onDisconnect(Component reason) {
        LogUtils.getLogger().info("{} lost connection: {}", player.getName().getString(), reason.getString());
        server.getPlayerList().remove(player);
    }
}
