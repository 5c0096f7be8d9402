// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

// The client's own player, placed at the origin of the level it is shown in; its game mode is the one
// the client's MultiPlayerGameMode holds.
public class LocalPlayer extends Player {
    public final ClientPacketListener connection;
    private final Minecraft minecraft;
    private int permissionLevel;

    public LocalPlayer(Minecraft minecraft, Level level, GameProfile profile, ClientPacketListener connection) {
        super(level, BlockPos.ZERO, 0.0F, profile);
        this.connection = connection;
        this.minecraft = minecraft;
    }

    @Override
    public boolean isSpectator() {
        return minecraft.gameMode.getPlayerMode() == GameType.SPECTATOR;
    }

    @Override
    public boolean isCreative() {
        return minecraft.gameMode.getPlayerMode() == GameType.CREATIVE;
    }

    // The operator level the server sent (the game's entity events 24-28).
    public void setPermissionLevel(int level) {
        permissionLevel = level;
    }

    @Override
    public boolean hasPermissions(int level) {
        return permissionLevel >= level;
    }

    // Tells the server the menu is closed, then closes it here.
    @Override
    public void closeContainer() {
        int containerId = containerMenu.containerId;
        connection.send(listener -> listener.handleContainerClose(containerId));
        clientSideCloseContainer();
    }

    public void clientSideCloseContainer() {
        super.closeContainer();
        minecraft.setScreen(null);
    }
}
