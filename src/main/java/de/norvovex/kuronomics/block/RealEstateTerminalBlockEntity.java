/*
 * Real estate terminal block entity with no saved state; open shows the real estate menu only when
 * isValidTerminal confirms this is still the loaded, live entity at its position in the player's
 * level, and otherwise does nothing.
 */
package de.norvovex.kuronomics.block;

import de.norvovex.kuronomics.menu.RealEstateMenu;
import de.norvovex.kuronomics.registry.ModContent;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class RealEstateTerminalBlockEntity extends BlockEntity {

    public RealEstateTerminalBlockEntity(BlockPos pos, BlockState state) {
        super(ModContent.REAL_ESTATE_TERMINAL_ENTITY.get(), pos, state);
    }

    /**
     * Every check must hold, so a removed, unloaded or replaced terminal fails.
     */
    public boolean isValidTerminal(ServerLevel level) {
        return this.level == level
                && !isRemoved()
                && level.isLoaded(worldPosition)
                && level.getBlockEntity(worldPosition) == this
                && level.getBlockState(worldPosition).is(ModContent.REAL_ESTATE_TERMINAL_BLOCK.get());
    }

    public void open(ServerPlayer player) {
        if (isValidTerminal(player.serverLevel())) RealEstateMenu.open(player, this);
    }
}
