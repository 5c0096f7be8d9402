// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.world.entity.ai.village.poi;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/** A level's points of interest: the blocks whose state a PoiType matches, each with that type's tickets (one per villager that claims it). */
public class PoiManager {
    private final ServerLevel level;
    /**
     * Tickets live only in memory, and nothing here gives one back.
     */
    private final Map<BlockPos, Integer> takenTickets = new HashMap<>();

    public PoiManager(ServerLevel level) { this.level = level; }

    /**
     * Works out the type from the block state on every call; the game looks it up in
     * point-of-interest records it keeps.
     */
    public Optional<Holder<PoiType>> getType(BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return BuiltInRegistries.POINT_OF_INTEREST_TYPE.holders().filter(holder -> holder.value().is(state)).findFirst().map(holder -> holder);
    }

    /** Claims a ticket of the nearest point of interest within that distance whose type the predicate accepts and that has one free. */
    public Optional<BlockPos> take(Predicate<Holder<PoiType>> typePredicate, BlockPos pos, int distance) {
        BlockPos nearest = null;
        int nearestSqr = distance * distance + 1;
        for (int dx = -distance; dx <= distance; dx++) for (int dy = -distance; dy <= distance; dy++) for (int dz = -distance; dz <= distance; dz++) {
            BlockPos at = pos.offset(dx, dy, dz);
            int sqr = dx * dx + dy * dy + dz * dz;
            if (sqr < nearestSqr && getType(at).filter(type -> typePredicate.test(type) && takenTickets.getOrDefault(at, 0) < type.value().maxTickets()).isPresent()) {
                nearest = at;
                nearestSqr = sqr;
            }
        }
        if (nearest != null) takenTickets.merge(nearest, 1, Integer::sum);
        return Optional.ofNullable(nearest);
    }
}
