/*
 * Turns world events into JobService.completed calls for block breaking, harvesting, placing,
 * planting, breeding and fishing. Placement and fishing events are gathered into thread-local
 * lists that a caller installs around an action, then credited in one batch by placed or fished.
 * PlacedWorkBlocks records natural blocks that players placed or pistons moved, so breaking them
 * later counts as not natural. Breeding is split in two: baby records the breeder against the
 * child, and spawned credits that player once the child is passed in.
 */
package de.norvovex.kuronomics.jobs;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.entity.living.BabyEntitySpawnEvent;
import net.neoforged.neoforge.event.entity.player.ItemFishedEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.PistonEvent;

@EventBusSubscriber(modid = "kuronomics")
public final class JobActions {
    /**
     * The list must be set before the action and cleared after it; while it is unset, events are
     * not queued for job credit.
     */
    public static final ThreadLocal<List<BlockEvent.EntityPlaceEvent>> PLACEMENTS = new ThreadLocal<>();
    public static final ThreadLocal<List<ItemFishedEvent>> FISHING = new ThreadLocal<>();
    private record Breeding(ServerPlayer player, EntityType<?> type) {}
    /**
     * Weak keys let a child entity be garbage-collected even if spawned is never called for it.
     */
    private static final Map<Entity, Breeding> BABIES = new WeakHashMap<>();

    public static void clear() { BABIES.clear(); }

    /**
     * Crops count as mature at max age, and berry bushes when they have berries. Otherwise the
     * first integer property named "age" must sit at its highest value, for example 7 in a 0–7
     * range. Any other block is never mature.
     */
    public static boolean mature(BlockState state) {
        if (state.getBlock() instanceof CropBlock crop) return crop.isMaxAge(state);
        if (state.hasProperty(BlockStateProperties.BERRIES) && state.getValue(BlockStateProperties.BERRIES)) return true;
        for (var property : state.getProperties()) {
            if (property instanceof IntegerProperty age && age.getName().equals("age")) {
                return state.getValue(age).equals(Collections.max(age.getPossibleValues()));
            }
        }
        return false;
    }

    public static void broken(ServerPlayer p, BlockPos pos, BlockState before, ItemStack tool) {
        PlacedWorkBlocks placed = PlacedWorkBlocks.get(p.serverLevel());
        // A position missing from PlacedWorkBlocks counts as natural.
        boolean natural = !placed.contains(pos);
        JobService jobs = JobService.get(p.server);
        jobs.completed(p, "break_block", before.getBlock(), pos, tool, 1, natural);
        // Harvest credit is always passed as natural, even for crops a player planted.
        if (mature(before)) jobs.completed(p, "harvest_crop", before.getBlock(), pos, tool, 1, true);
        // The record is cleared after crediting, so a new block at this position starts fresh.
        placed.removed(pos);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void placement(BlockEvent.EntityPlaceEvent e) {
        if (!(e.getLevel() instanceof ServerLevel level)) return;
        var natural = JobService.get(level.getServer()).registry().naturalBlocks();
        // Natural block types placed here are recorded even when no batch list is active.
        if (natural.contains(e.getPlacedBlock().getBlock())) PlacedWorkBlocks.get(level).placed(e.getPos());
        var pending = PLACEMENTS.get();
        // The contains check keeps one event from being queued twice.
        if (pending != null && !pending.contains(e)) pending.add(e);
    }

    public static void placed(ServerPlayer p, List<BlockEvent.EntityPlaceEvent> events, ItemStack tool) {
        Set<BlockPos> handled = new HashSet<>();
        for (var event : events) {
            if (event.isCanceled()) continue;
            List<BlockSnapshot> snapshots =
                    event instanceof BlockEvent.EntityMultiPlaceEvent multi
                            ? multi.getReplacedBlockSnapshots()
                            : List.of(event.getBlockSnapshot());
            for (var snapshot : snapshots) {
                BlockPos pos = snapshot.getPos();
                // Each position is credited at most once across all events in the batch.
                if (!handled.add(pos)) continue;
                BlockState state = p.serverLevel().getBlockState(pos);
                // If the current state still equals the replaced snapshot, or is air, nothing was
                // actually placed, so there is no credit.
                if (state.equals(snapshot.getState()) || state.isAir()) continue;
                JobService jobs = JobService.get(p.server);
                if (jobs.registry().naturalBlocks().contains(state.getBlock())) {
                    PlacedWorkBlocks.get(p.serverLevel()).placed(pos);
                }
                jobs.completed(p, "place_block", state.getBlock(), pos, tool, 1, true);
                if (state.getBlock() instanceof CropBlock) {
                    jobs.completed(p, "plant_crop", state.getBlock(), pos, tool, 1, true);
                }
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void piston(PistonEvent.Pre e) {
        if (!(e.getLevel() instanceof ServerLevel level)) return;
        var targets = JobService.get(level.getServer()).registry().naturalBlocks();
        if (targets.isEmpty()) return;
        var resolver = e.getStructureHelper();
        // resolve computes the blocks to push. If it returns false the piston cannot move them, so
        // nothing is marked.
        if (resolver == null || !resolver.resolve()) return;
        PlacedWorkBlocks placed = PlacedWorkBlocks.get(level);
        for (var pos : resolver.getToPush()) {
            // Natural blocks, and blocks already marked, are tracked. The position and both
            // neighbours along the push axis are marked, so the block stays marked wherever it
            // ends up. For example, a block at x=0 pushed east marks x=-1, 0 and 1.
            if (!(targets.contains(level.getBlockState(pos).getBlock()) || placed.contains(pos))) continue;
            placed.placed(pos);
            placed.placed(pos.relative(e.getDirection()));
            placed.placed(pos.relative(e.getDirection().getOpposite()));
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void baby(BabyEntitySpawnEvent e) {
        if (!e.isCanceled() && e.getChild() != null && e.getCausedByPlayer() instanceof ServerPlayer p) {
            // The credit is keyed to parent A's entity type, not to the child's.
            BABIES.put(e.getChild(), new Breeding(p, e.getParentA().getType()));
        }
    }

    public static void spawned(Entity child) {
        // Removing the entry means each child is credited at most once; children with no entry
        // were not bred by a player.
        Breeding breeding = BABIES.remove(child);
        if (breeding == null) return;
        ServerPlayer p = breeding.player();
        // The tool is the breeder's main-hand item at the time of spawn, not at the time of
        // breeding.
        JobService.get(p.server).completed(p, "breed_animal", breeding.type(), child.blockPosition(), p.getMainHandItem(), 1, true);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void fish(ItemFishedEvent e) {
        var pending = FISHING.get();
        if (pending != null && !pending.contains(e)) pending.add(e);
    }

    public static void fished(List<ItemFishedEvent> events, ItemStack tool) {
        for (var e : events) {
            if (e.isCanceled() || !(e.getEntity() instanceof ServerPlayer p)) continue;
            for (var stack : e.getDrops()) {
                // Each drop stack is credited with its full count at the hook's position.
                JobService.get(p.server).completed(p, "fish_item", stack.getItem(), e.getHookEntity().blockPosition(), tool, stack.getCount(), true);
            }
        }
    }
}
