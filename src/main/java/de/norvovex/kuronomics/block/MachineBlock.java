/*
 * Block shared by several machine kinds, whose hardness, sound, shape and use behaviour all switch
 * on the MachineKind passed in. Placing one records the placer as owner of the MachineBlockEntity
 * and, for company shops, hands the player to CompanyShopMenu. Use then assigns an unassigned
 * company shop, drives the ID checker, or opens MachineMenu. The ID checker uses ACTIVE as a timed
 * redstone pulse: a matching document sets it to 1, a scheduled tick resets it to 0, and getSignal
 * emits full strength while it is 1.
 */
package de.norvovex.kuronomics.block;

import com.mojang.serialization.MapCodec;

import de.norvovex.kuronomics.market.MarketPermissions;
import de.norvovex.kuronomics.menu.CompanyShopMenu;
import de.norvovex.kuronomics.menu.MachineMenu;
import de.norvovex.kuronomics.registry.ModContent;
import de.norvovex.kuronomics.util.ModText;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class MachineBlock extends BaseEntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * Only the ID checker sets this; every other kind keeps the default 0.
     */
    public static final IntegerProperty ACTIVE = IntegerProperty.create("blockstate", 0, 1);
    public static final EnumProperty<AttachFace> FACE = BlockStateProperties.ATTACH_FACE;
    /**
     * ATM outline for the north facing, reaching up to 32, so two blocks tall, then rotated for
     * the other facings.
     */
    private static final Map<Direction, VoxelShape> ATM_SHAPES = rotated(Shapes.or(box(0, 0, 0, 16, 16, 16),
            box(14, 16, 1, 16, 32, 16), box(0, 16, 1, 2, 32, 16), box(2, 12.33948, 1.26551, 14, 19.33948, 9.26551),
            box(2, 16, 6, 14, 27, 16), box(2, 27, 3, 14, 32, 16)));
    private static final Map<Direction, VoxelShape> READER_SHAPES = rotated(box(0, 0, 1, 16, 16, 16));

    // Turns the north-facing shape a quarter turn at a time to get the shape for each horizontal facing.
    private static Map<Direction, VoxelShape> rotated(VoxelShape north) {
        EnumMap<Direction, VoxelShape> shapes = new EnumMap<>(Direction.class);
        VoxelShape shape = north;
        for (Direction direction : new Direction[]{Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST}) {
            shapes.put(direction, shape);
            VoxelShape[] next = {Shapes.empty()};
            // Each box maps (x, z) to (1 - z, x). For the reader box, x 0..1 and z 1/16..1 become
            // x 0..15/16 and z 0..1, so the 1/16 gap on the north side moves to the east side for
            // EAST.
            shape.forAllBoxes((x1, y1, z1, x2, y2, z2) -> next[0] = Shapes.or(next[0],
                    Shapes.box(1 - z2, y1, x1, 1 - z1, y2, x2)));
            shape = next[0];
        }
        return shapes;
    }
    public final MachineKind kind;

    public MachineBlock(MachineKind kind) {
        super(properties(kind));
        this.kind = kind;
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH)
                .setValue(ACTIVE, 0).setValue(FACE, AttachFace.FLOOR));
    }

    private static BlockBehaviour.Properties properties(MachineKind kind) {
        BlockBehaviour.Properties p = BlockBehaviour.Properties.of().noOcclusion().isRedstoneConductor((s, l, q) -> false);
        // Shops and vending machines get hardness -1, which makes them unbreakable by mining,
        // together with a very high blast resistance.
        if (kind.shop() || kind.vending()) return p.strength(-1, 3_600_000).sound(kind.shop() ? SoundType.WOOD : SoundType.METAL);
        return switch (kind) {
            case ATM -> p.strength(30, 10).sound(SoundType.ANVIL).requiresCorrectToolForDrops();
            case PASS_READER -> p.strength(1, 10).sound(SoundType.BONE_BLOCK);
            case ID_CHECKER -> p.strength(80, 100).sound(SoundType.METAL).requiresCorrectToolForDrops();
            default -> p.strength(10, 30).sound(SoundType.METAL);
        };
    }

    @Override protected MapCodec<? extends BaseEntityBlock> codec() { return MapCodec.unit(this); }
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, ACTIVE, FACE);
    }
    @Override public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Returning null cancels placement, so a company employee cannot place a company shop at
        // all.
        if (kind == MachineKind.COMPANY_SHOP && context.getPlayer() instanceof ServerPlayer player
                && MarketPermissions.isEmployee(player)) {
            player.displayClientMessage(Component.literal("Employees can stock company shops, but cannot place them."), true);
            return null;
        }
        // Only printers use this result: clicking the underside of a block mounts it on the
        // ceiling, the top on the floor, and any side on a wall, while other kinds stay FLOOR.
        var face = context.getClickedFace() == Direction.DOWN ? AttachFace.CEILING
                : context.getClickedFace() == Direction.UP ? AttachFace.FLOOR
                : AttachFace.WALL;
        // The facing is the opposite of the player's horizontal look, so the front points back at
        // the placer.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite())
                .setValue(FACE, kind == MachineKind.PRINTER ? face : AttachFace.FLOOR);
    }
    @Override protected BlockState rotate(BlockState state, Rotation rotation) { return state.setValue(FACING, rotation.rotate(state.getValue(FACING))); }
    /**
     * A mirror is applied as the rotation it produces for the current facing.
     */
    @Override protected BlockState mirror(BlockState state, Mirror mirror) { return rotate(state, mirror.getRotation(state.getValue(FACING))); }
    @Override protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }
    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new MachineBlockEntity(kind, pos, state); }

    @Override public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity entity, ItemStack stack) {
        // Ownership is set on the server only, from whichever living entity placed the block.
        if (!level.isClientSide && entity != null && level.getBlockEntity(pos) instanceof MachineBlockEntity machine) {
            machine.owner(entity.getUUID());
            if (kind == MachineKind.COMPANY_SHOP && entity instanceof ServerPlayer player) CompanyShopMenu.assignOrOpen(player, machine);
        }
    }

    @Override protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (player instanceof ServerPlayer serverPlayer && level.getBlockEntity(pos) instanceof MachineBlockEntity machine) {
            // An unassigned company shop can only be removed (sneaking, with canRemove) or
            // assigned; MachineMenu is not opened until it is assigned.
            if (kind == MachineKind.COMPANY_SHOP && !machine.assigned()) {
                if (player.isShiftKeyDown() && machine.canRemove(player)) {
                    // The block breaks with drops, so its inventory falls out through onRemove.
                    level.destroyBlock(pos, true, player);
                    return InteractionResult.CONSUME;
                }
                CompanyShopMenu.assignOrOpen(serverPlayer, machine);
                return InteractionResult.CONSUME;
            }
            if (kind == MachineKind.ID_CHECKER) {
                // A sneaking manager cycles which card colour is accepted, and the colour index
                // selects the name shown in the action bar.
                if (player.isShiftKeyDown() && machine.canManage(player)) {
                    machine.cycleCard();
                    int color = machine.cardColor();
                    player.displayClientMessage(ModText.legacy("Now accepts " + new String[]{"§bblue","§dpurple","§cred","§agreen"}[color] + " §rid cards"), true);
                } else if (state.getValue(ACTIVE) == 0 && player.getMainHandItem().is(ModContent.DOCUMENTS.get(machine.cardColor()).get())) {
                    // Flag 3 updates neighbours and clients, and the explicit neighbour update
                    // lets redstone read the new signal.
                    level.setBlock(pos, state.setValue(ACTIVE, 1), 3);
                    level.updateNeighborsAt(pos, this);
                    // Pulse length in game ticks: 40 (two seconds) when the accepted colour index
                    // is 0, otherwise 60 (three seconds).
                    level.scheduleTick(pos, this, machine.cardColor() == 0 ? 40 : 60);
                    ModContent.play(level, pos, "id_accept");
                } else if (state.getValue(ACTIVE) == 0) ModContent.play(level, pos, "id_incorrect");
            } else {
                if (kind == MachineKind.ATM) ModContent.play(level, pos, "atm_boot");
                // Every other kind opens the machine menu at 0, and the ATM plays its boot sound
                // first.
                MachineMenu.open(serverPlayer, machine, 0);
            }
        }
        // Gives SUCCESS on the client and CONSUME on the server, the same as the job terminal.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
    @Override protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Ends the pulse scheduled in useWithoutItem and notifies neighbours so the redstone
        // signal drops.
        if (kind == MachineKind.ID_CHECKER) { level.setBlock(pos, state.setValue(ACTIVE, 0), 3); level.updateNeighborsAt(pos, this); }
    }
    @Override protected boolean isSignalSource(BlockState state) { return kind == MachineKind.ID_CHECKER; }
    /**
     * Full strength 15 on every side while ACTIVE is 1, otherwise no signal.
     */
    @Override protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) { return kind == MachineKind.ID_CHECKER && state.getValue(ACTIVE) == 1 ? 15 : 0; }
    @Override protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState next, boolean moving) {
        // Comparing blocks skips the drop when only the state changes, such as ACTIVE toggling, so
        // contents drop only when the machine is really replaced.
        if (!state.is(next.getBlock()) && level.getBlockEntity(pos) instanceof MachineBlockEntity machine) Containers.dropContents(level, pos, machine);
        super.onRemove(state, level, pos, next, moving);
    }
    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        if (kind == MachineKind.ATM) return ATM_SHAPES.get(state.getValue(FACING));
        if (kind == MachineKind.PASS_READER) return READER_SHAPES.get(state.getValue(FACING));
        // Vending machines use a plain box two blocks tall, and every other kind without a custom
        // shape is a full cube.
        return kind.vending() ? Block.box(0, 0, 0, 16, 32, 16) : Shapes.block();
    }
}
