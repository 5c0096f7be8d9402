/*
 * Block for the real estate terminal: it creates a RealEstateTerminalBlockEntity for each placed
 * block, and on the server a click with an empty hand calls that entity's open method; facing,
 * shape and rendering come from TerminalBlock.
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

/** Opens the real estate market. */
public final class RealEstateTerminalBlock extends TerminalBlock {
    public RealEstateTerminalBlock() {
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Each placed terminal gets its own entity, which the click handler below finds again by
        // position.
        return new RealEstateTerminalBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // Both checks must hold, so nothing opens on the client or when the entity at pos is
        // missing or of another type.
        if (player instanceof ServerPlayer serverPlayer && level.getBlockEntity(pos) instanceof RealEstateTerminalBlockEntity terminal) {
            terminal.open(serverPlayer);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
