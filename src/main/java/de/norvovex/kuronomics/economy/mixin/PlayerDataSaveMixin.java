/*
 * Lets PlayerPersistence take over writing a player's file inside PlayerDataStorage. The wrapper
 * checks one flag on each save call and hands over the storage's own player folder, so only the
 * flagged saves change path.
 */
package de.norvovex.kuronomics.economy.mixin;

import de.norvovex.kuronomics.economy.PlayerPersistence;

import java.io.File;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.storage.PlayerDataStorage;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(PlayerDataStorage.class)
public abstract class PlayerDataSaveMixin {
    /**
     * Shadowed so the redirected write uses the same folder the game's own save writes into.
     */
    @Shadow @Final private File playerDir;

    /**
     * During PlayerPersistence.save the player file is written through writePlayerData in place of
     * the game's own write, and its failure is let through instead of only being logged. Every
     * other save runs unchanged.
     */
    @WrapMethod(method = "save(Lnet/minecraft/world/entity/player/Player;)V")
    private void kuronomy$save(Player player, Operation<Void> original) {
        if (PlayerPersistence.financialSave(player)) {
            // The cast throws ClassCastException if a player that is not a ServerPlayer is
            // flagged.
            PlayerPersistence.writePlayerData((ServerPlayer) player, playerDir);
        } else {
            original.call(player);
        }
    }
}
