/*
 * Mixin invoker exposing PlayerList's save method, so a single player's data can be written on
 * demand.
 */
package de.norvovex.kuronomics.economy.mixin;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(PlayerList.class)
public interface PlayerListSaveAccess {
    @Invoker("save")
    void kuronomy$savePlayer(ServerPlayer player);
}
