/*
 * Job terminal block that creates a JobTerminalBlockEntity for each placed block and, when a
 * player uses it with an empty hand, opens that entity's job menu in non-editor mode.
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

public final class JobTerminalBlock extends TerminalBlock {
    public JobTerminalBlock() {
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new JobTerminalBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // Both checks are needed: the client side is skipped, and a missing or foreign block
        // entity at the position means nothing opens.
        if (player instanceof ServerPlayer serverPlayer && level.getBlockEntity(pos) instanceof JobTerminalBlockEntity terminal) {
            terminal.open(serverPlayer, false);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
