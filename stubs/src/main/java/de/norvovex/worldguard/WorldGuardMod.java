// Stand-in for the WorldGuard NeoForge port (host mod, not available here).
package de.norvovex.worldguard;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.logging.LogUtils;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.util.Location;
import com.sk89q.worldedit.world.World;
import com.sk89q.worldguard.LocalPlayer;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.internal.platform.WorldGuardPlatform;
import com.sk89q.worldguard.protection.flags.Flags;
import com.sk89q.worldguard.protection.flags.StateFlag;
import com.sk89q.worldguard.protection.managers.RegionManager;
import com.sk89q.worldguard.protection.managers.storage.StorageException;
import com.sk89q.worldguard.protection.regions.GlobalProtectedRegion;
import com.sk89q.worldguard.protection.regions.ProtectedCuboidRegion;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;
import de.norvovex.worldguard.api.ProtectionDecisionEvent;
import de.norvovex.worldguard.api.WorldGuardNeoForge;
import java.util.List;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * WorldGuard on the server: regions per world in <world>/worldguard, the operator commands
 * /rg define <id> <x1> <y1> <z1> <x2> <y2> <z2> and /rg remove <id> (in place of a WorldEdit selection), and
 * protection of breaking, placing and using blocks: owners and members of every region there may build, others
 * may not, operators bypass. Each decision is posted as a ProtectionDecisionEvent and its final value is obeyed.
 */
@Mod("worldguard")
public final class WorldGuardMod {
    public WorldGuardMod() {
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, ServerAboutToStartEvent.class,
                event -> WorldGuardNeoForge.enable(event.getServer().getWorldPath(LevelResource.ROOT).resolve("worldguard").normalize()));
        // The levels exist from ServerStarting on; each one's regions are loaded then.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, ServerStartingEvent.class, event -> {
            for (ServerLevel level : event.getServer().getAllLevels()) WorldGuard.getInstance().getPlatform().getRegionContainer().get(WorldGuardNeoForge.world(level));
        });
        NeoForge.EVENT_BUS.addListener(ServerStoppedEvent.class, event -> WorldGuardNeoForge.disable());
        NeoForge.EVENT_BUS.addListener(RegisterCommandsEvent.class, event -> register(event.getDispatcher()));
        NeoForge.EVENT_BUS.addListener(BlockEvent.BreakEvent.class, event -> {
            if (!allowed(event.getPlayer(), event.getLevel(), event.getPos(), ProtectionDecisionEvent.Action.BREAK, Flags.BLOCK_BREAK, "break that block"))
                event.setCanceled(true);
        });
        NeoForge.EVENT_BUS.addListener(BlockEvent.EntityPlaceEvent.class, event -> {
            List<BlockPos> positions = event instanceof BlockEvent.EntityMultiPlaceEvent multi
                    ? multi.getReplacedBlockSnapshots().stream().map(BlockSnapshot::getPos).toList() : List.of(event.getPos());
            for (BlockPos pos : positions) if (!allowed(event.getEntity(), event.getLevel(), pos, ProtectionDecisionEvent.Action.PLACE, Flags.BLOCK_PLACE, "place that block")) {
                event.setCanceled(true);
                return;
            }
        });
        NeoForge.EVENT_BUS.addListener(PlayerInteractEvent.RightClickBlock.class, event -> {
            boolean container = event.getLevel().getBlockEntity(event.getPos()) instanceof Container;
            if (!allowed(event.getEntity(), event.getLevel(), event.getPos(), container ? ProtectionDecisionEvent.Action.INVENTORY : ProtectionDecisionEvent.Action.USE,
                    container ? Flags.CHEST_ACCESS : Flags.INTERACT, container ? "open that" : "use that")) {
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.FAIL);
            }
        });
    }

    /** WorldGuard's decision for a player acting on a block, after the ProtectionDecisionEvent listeners; a refusal is told to the player. */
    private static boolean allowed(Entity actor, LevelAccessor levelAccessor, BlockPos pos, ProtectionDecisionEvent.Action action, StateFlag flag, String what) {
        if (!(actor instanceof ServerPlayer player) || !(levelAccessor instanceof ServerLevel level) || !WorldGuardNeoForge.isReady()) return true;
        WorldGuardPlatform platform = WorldGuard.getInstance().getPlatform();
        World world = WorldGuardNeoForge.world(level);
        LocalPlayer local = WorldGuardNeoForge.player(player);
        if (platform.getSessionManager().hasBypass(local, world)) return true;
        // Without the world's region data nothing is known to be safe, so everything is refused.
        RegionManager manager = platform.getRegionContainer().get(world);
        boolean allowed = manager != null && platform.getRegionContainer().createQuery().testBuild(new Location(world, pos.getX(), pos.getY(), pos.getZ()), local, flag);
        var regions = manager == null ? null : manager.getApplicableRegions(BlockVector3.at(pos.getX(), pos.getY(), pos.getZ()));
        allowed = NeoForge.EVENT_BUS.post(new ProtectionDecisionEvent(player, level, pos.immutable(), action, null, flag.getName(), regions, allowed)).isAllowed();
        if (!allowed) player.sendSystemMessage(Component.literal("Hey!").withStyle(ChatFormatting.RED, ChatFormatting.BOLD)
                .append(Component.literal(" Sorry, but you can't " + what + " here.").withStyle(ChatFormatting.GRAY)));
        return allowed;
    }

    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        ArgumentBuilder<CommandSourceStack, ?> corners = Commands.argument("z2", IntegerArgumentType.integer()).executes(WorldGuardMod::define);
        for (String axis : List.of("y2", "x2", "z1", "y1", "x1")) corners = Commands.argument(axis, IntegerArgumentType.integer()).then(corners);
        dispatcher.register(Commands.literal("rg").requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("define").then(Commands.argument("id", StringArgumentType.word()).then(corners)))
                .then(Commands.literal("remove").then(Commands.argument("id", StringArgumentType.word()).executes(WorldGuardMod::remove))));
    }

    private static int define(CommandContext<CommandSourceStack> context) {
        String id = StringArgumentType.getString(context, "id");
        RegionManager manager = manager(context.getSource());
        if (manager == null) return 0;
        if (!ProtectedRegion.isValidId(id) || id.equalsIgnoreCase("__global__"))
            return fail(context.getSource(), "The region name of '" + id + "' contains characters that are not allowed.");
        if (manager.getRegion(id) != null) return fail(context.getSource(), "That region already exists. Please choose a different name.");
        ProtectedRegion region = new ProtectedCuboidRegion(id, corner(context, "1"), corner(context, "2"));
        manager.addRegion(region);
        if (!save(context.getSource(), manager)) {
            manager.removeRegion(id);
            return 0;
        }
        context.getSource().sendSuccess(() -> Component.literal("A new region has been made named '" + region.getId() + "'.").withStyle(ChatFormatting.YELLOW), true);
        return 1;
    }

    private static int remove(CommandContext<CommandSourceStack> context) {
        String id = StringArgumentType.getString(context, "id");
        RegionManager manager = manager(context.getSource());
        if (manager == null) return 0;
        ProtectedRegion region = manager.getRegion(id);
        if (region == null || region instanceof GlobalProtectedRegion) return fail(context.getSource(), "Could not find a region by that ID.");
        manager.removeRegion(id);
        if (!save(context.getSource(), manager)) {
            manager.addRegion(region);
            return 0;
        }
        context.getSource().sendSuccess(() -> Component.literal("The region named '" + region.getId() + "' has been removed.").withStyle(ChatFormatting.YELLOW), true);
        return 1;
    }

    private static BlockVector3 corner(CommandContext<CommandSourceStack> context, String n) {
        return BlockVector3.at(IntegerArgumentType.getInteger(context, "x" + n), IntegerArgumentType.getInteger(context, "y" + n), IntegerArgumentType.getInteger(context, "z" + n));
    }

    /** The regions of the source's world, or null after telling the source why there are none. */
    private static RegionManager manager(CommandSourceStack source) {
        RegionManager manager = WorldGuardNeoForge.isReady() ? WorldGuard.getInstance().getPlatform().getRegionContainer().get(WorldGuardNeoForge.world(source.getLevel())) : null;
        if (manager == null) fail(source, "Region data failed to load for this world. Please ask a server administrator to read the logs to identify the reason.");
        return manager;
    }

    private static boolean save(CommandSourceStack source, RegionManager manager) {
        try {
            manager.save();
            return true;
        } catch (StorageException failure) {
            LogUtils.getLogger().error("WorldGuard: failed to save regions", failure);
            fail(source, "Failed to save the region data: " + failure.getMessage());
            return false;
        }
    }

    private static int fail(CommandSourceStack source, String message) {
        source.sendFailure(Component.literal(message));
        return 0;
    }
}
