/*
 * Block for the server shop: it creates a ServerShopBlockEntity for each placed block, and on the
 * server a click with an empty hand calls that entity's openShop; facing, shape and rendering come
 * from TerminalBlock.
 */
package de.norvovex.kuronomics.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** Opens the bound server shop, or its setup for an operator. */
public final class ServerShopBlock extends TerminalBlock {
    public ServerShopBlock() {
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Each placed shop gets its own entity, which the click handler below finds again by
        // position.
        return new ServerShopBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // Both checks must hold, so nothing opens on the client or when the entity at pos is
        // missing or of another type.
        if (player instanceof ServerPlayer serverPlayer && level.getBlockEntity(pos) instanceof ServerShopBlockEntity shop) {
            shop.openShop(serverPlayer);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
