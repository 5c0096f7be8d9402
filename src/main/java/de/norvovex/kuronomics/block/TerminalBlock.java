/*
 * Shared base for the terminal blocks. It gives each one a horizontal FACING state that is set
 * when the block is placed and kept through structure rotation and mirroring, a wooden body that
 * does not occlude its neighbours, and a visible model. Subclasses supply only the block entity
 * and the click behaviour.
 */
package de.norvovex.kuronomics.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

/** The facing shape of the job, server shop, auction and real-estate terminals. */
abstract class TerminalBlock extends BaseEntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    /**
     * Package-private, so only the terminal classes in this package can extend it; they reach it
     * through their empty constructors.
     */
    TerminalBlock() {
        // noOcclusion keeps the faces of neighbouring blocks from being culled against this one.
        super(BlockBehaviour.Properties.of().noOcclusion().strength(3.5F).sound(SoundType.WOOD));
        // FACING is already part of stateDefinition here, because the Block constructor runs
        // createBlockStateDefinition before this line.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        // A unit codec, because the block has no fields of its own to serialize.
        return MapCodec.unit(this);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Facing is the opposite of the placer's look direction, so the front of the terminal
        // faces the player who placed it.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // For example, NORTH under CLOCKWISE_90 becomes EAST; this runs when a structure is placed
        // rotated.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // A mirror is applied as the rotation it maps the current facing to, so this reuses
        // rotate.
        return rotate(state, mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // BaseEntityBlock renders as INVISIBLE by default, so without this override the block
        // model would not be drawn.
        return RenderShape.MODEL;
    }
}
