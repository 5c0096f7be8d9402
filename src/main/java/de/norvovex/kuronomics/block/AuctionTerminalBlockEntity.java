/*
 * Block entity for the auction terminal. It opens the auction menu for a server player, but only
 * after confirming that this exact instance still stands loaded in that player's level on an
 * auction terminal block.
 */
package de.norvovex.kuronomics.block;

import de.norvovex.kuronomics.menu.AuctionMenu;
import de.norvovex.kuronomics.registry.ModContent;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class AuctionTerminalBlockEntity extends BlockEntity {
    public AuctionTerminalBlockEntity(BlockPos pos, BlockState state) {
        super(ModContent.AUCTION_TERMINAL_ENTITY.get(), pos, state);
    }

    /**
     * This returns false for a stale reference: one that is in another level, removed, in an
     * unloaded chunk, replaced by another object, or on a different block.
     */
    public boolean isValidTerminal(ServerLevel level) {
        return this.level == level && !isRemoved() && level.isLoaded(worldPosition)
                && level.getBlockEntity(worldPosition) == this
                && level.getBlockState(worldPosition).is(ModContent.AUCTION_TERMINAL_BLOCK.get());
    }

    public void open(ServerPlayer player) {
        if (isValidTerminal(player.serverLevel())) AuctionMenu.open(player, this);
    }
}
