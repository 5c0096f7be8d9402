/*
 * Connects the economy's property layer to WorldGuard. It reads regions as Region snapshots,
 * answers which regions cover a position and whether an action is permitted, and rewrites region
 * owners and members for estate changes. Every lookup goes through manager, which first confirms
 * that the bridge and region container are ready and then resolves the dimension's RegionManager.
 * All ownership changes pass through mutate, which waits on the financial writer, edits the
 * region, saves it, and restores the owner and member domains if that fails. binding yields the
 * fingerprint that ProtectionOverrides compares with an estate's stored binding.
 */
package de.norvovex.kuronomics.integration.worldguard;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.util.Location;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.domains.DefaultDomain;
import com.sk89q.worldguard.protection.flags.Flags;
import com.sk89q.worldguard.protection.managers.RegionManager;
import com.sk89q.worldguard.protection.managers.storage.StorageException;
import com.sk89q.worldguard.protection.regions.GlobalProtectedRegion;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import de.norvovex.kuronomics.economy.FinancialWriter;
import de.norvovex.kuronomics.integration.PropertyIntegration;
import de.norvovex.kuronomics.integration.RegionProtectionService;
import de.norvovex.kuronomics.util.PlayerNames;
import de.norvovex.worldguard.api.WorldGuardNeoForge;

import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;

/** Property integration backed by WorldGuard regions. */
public final class WorldGuardIntegration implements PropertyIntegration {
    /**
     * Constructing the integration subscribes ProtectionOverrides.decide to the NeoForge event
     * bus.
     */
    public WorldGuardIntegration() {
        NeoForge.EVENT_BUS.addListener(ProtectionOverrides::decide);
    }

    @Override
    public boolean available() {
        try {
            // WorldGuard may be missing or not yet set up; any failure means unavailable.
            return WorldGuardNeoForge.isReady() && WorldGuard.getInstance().getPlatform().getRegionContainer() != null;
        } catch (RuntimeException | LinkageError unavailable) {
            return false;
        }
    }

    /**
     * Throws IllegalStateException instead of returning null, so callers can use the result
     * directly; a dimension without a region manager fails the same way.
     */
    private RegionManager manager(ServerLevel level) {
        if (!available()) throw new IllegalStateException("WorldGuard is not installed or unavailable");
        // Resolve the bridge adapter only after the availability check has passed.
        RegionManager manager = WorldGuard.getInstance().getPlatform().getRegionContainer().get(WorldGuardNeoForge.world(level));
        if (manager == null) throw new IllegalStateException("WorldGuard regions are unavailable in this dimension.");
        return manager;
    }

    @Override public Optional<Region> find(ServerLevel level, String id) {
        // The global region is never reported as a property, and an unknown id gives an empty
        // Optional.
        return Optional.ofNullable(manager(level).getRegion(id)).filter(r -> !(r instanceof GlobalProtectedRegion)).map(r -> snapshot(level, r));
    }

    @Override public Set<String> regionNames(ServerLevel level) {
        // The TreeSet returns ids in sorted order; the global region's id is removed here as the
        // global region is filtered elsewhere.
        var regions = new TreeSet<>(manager(level).getRegions().keySet());
        regions.remove("__global__");
        return regions;
    }

    @Override public boolean containsRegion(ServerLevel level, String id, String binding, BlockPos pos) {
        // Returns false when WorldGuard is unavailable instead of throwing. A region matches only
        // if it exists, is not global, contains the block and still has the given binding.
        if (!available()) return false;
        ProtectedRegion region = manager(level).getRegion(id);
        return region != null && !(region instanceof GlobalProtectedRegion) && region.contains(vector(pos))
            && binding.equals(binding(level, region));
    }

    /**
     * Hashes the dimension, region id, shape type, corner points and polygon points into a
     * name-based UUID. The same definition always yields the same string, while renaming,
     * reshaping or moving the region, or placing it in another dimension, changes it.
     */
    static String binding(ServerLevel level, ProtectedRegion region) {
        String defined = region.getType().name() + ":" + region.getMinimumPoint() + ":" + region.getMaximumPoint() + ":" + region.getPoints();
        return UUID.nameUUIDFromBytes((level.dimension().location() + "|" + region.getId() + "|" + defined)
            .getBytes(StandardCharsets.UTF_8)).toString();
    }

    @Override public Optional<Region> at(ServerPlayer player) {
        // Picks the highest-priority region at the player's block. Among equal priorities the name
        // that sorts last wins, and no region gives an empty Optional.
        return at(player.serverLevel(), player.blockPosition()).stream()
            .max(Comparator.comparingInt(Region::priority).thenComparing(Region::name));
    }

    @Override public List<Region> at(ServerLevel level, BlockPos position) {
        return manager(level).getApplicableRegions(vector(position)).getRegions().stream()
            .filter(region -> !(region instanceof GlobalProtectedRegion)).map(region -> snapshot(level, region)).toList();
    }

    @Override public RegionProtectionService.Access access(ServerPlayer player, BlockPos position, RegionProtectionService.Capability capability) {
        var world = WorldGuardNeoForge.world(player.serverLevel());
        var local = WorldGuardNeoForge.player(player);
        // Players with WorldGuard bypass in this world are allowed before any flag is checked.
        if (WorldGuard.getInstance().getPlatform().getSessionManager().hasBypass(local, world))
            return RegionProtectionService.Access.ALLOW;
        // ENTITY_DAMAGE is judged by the animal-damage flag, and both interaction capabilities
        // share the interact flag.
        var flag = switch (capability) {
            case BREAK -> Flags.BLOCK_BREAK;
            case PLACE -> Flags.BLOCK_PLACE;
            case INTERACT, ENTITY_INTERACT -> Flags.INTERACT;
            case CONTAINER -> Flags.CHEST_ACCESS;
            case ENTITY_DAMAGE -> Flags.DAMAGE_ANIMALS;
        };
        // Fails when WorldGuard or this dimension's regions are unavailable.
        manager(player.serverLevel());
        // testBuild checks the player's build access together with the chosen flag at the block's
        // location.
        boolean allowed = WorldGuard.getInstance().getPlatform().getRegionContainer().createQuery()
            .testBuild(new Location(world, position.getX(), position.getY(), position.getZ()), local, flag);
        return allowed ? RegionProtectionService.Access.ALLOW : RegionProtectionService.Access.DENY;
    }

    private static BlockVector3 vector(BlockPos p) { return BlockVector3.at(p.getX(), p.getY(), p.getZ()); }

    /**
     * Rejects missing or global regions and any region whose owners or members include name-based
     * players or groups, so only UUID domains are ever rewritten.
     */
    private ProtectedRegion requireRegion(RegionManager manager, String id) {
        ProtectedRegion region = manager.getRegion(id);
        if (region == null || region instanceof GlobalProtectedRegion)
            throw new IllegalArgumentException("WorldGuard property region not found: " + id);
        requireUuidDomain(region.getOwners());
        requireUuidDomain(region.getMembers());
        return region;
    }

    private static void requireUuidDomain(DefaultDomain domain) {
        if (!uuidDomain(domain)) throw new IllegalArgumentException("Estate owners and residents must use player UUIDs; ask an administrator to convert named/group entries.");
    }
    /**
     * True when the domain has no name-based players and no groups, so its entries are UUIDs only.
     */
    private static boolean uuidDomain(DefaultDomain domain) { return domain.getPlayers().isEmpty() && domain.getGroups().isEmpty(); }

    private Region snapshot(ServerLevel level, ProtectedRegion region) {
        BlockVector3 min = region.getMinimumPoint(), max = region.getMaximumPoint();
        // The definition string is the one binding hashes, kept unhashed. The last field tells
        // callers whether both domains are UUID-only, which requireRegion demands before any edit.
        return new Region(region.getId(), level.dimension().location().toString(),
            Optional.of(new Bounds(min.x(), min.y(), min.z(), max.x(), max.y(), max.z())),
            region.getPriority(), players(level, region.getOwners()), players(level, region.getMembers()),
            region.getType().name() + ":" + min + ":" + max + ":" + region.getPoints(),
            uuidDomain(region.getOwners()) && uuidDomain(region.getMembers()));
    }

    private static Map<UUID, String> players(ServerLevel level, DefaultDomain domain) {
        Map<UUID, String> result = new HashMap<>();
        // Each UUID is resolved to a display name through PlayerNames; name-based entries in the
        // domain do not appear.
        for (UUID id : domain.getUniqueIds()) result.put(id, PlayerNames.get(level.getServer(), id));
        return result;
    }

    @Override public void replaceOwner(ServerLevel level, String id, UUID owner, UUID formerTenant) {
        mutate(level, id, region -> {
            DefaultDomain owners = new DefaultDomain();
            // Replaces all previous owners; a null owner leaves the region without owners.
            if (owner != null) owners.addPlayer(owner);
            region.setOwners(owners);
            // The former tenant loses membership whether or not a new owner is set.
            if (formerTenant != null) region.getMembers().removePlayer(formerTenant);
            // The new owner is not kept as a member as well.
            if (owner != null) region.getMembers().removePlayer(owner);
        });
    }

    @Override public void setResident(ServerLevel level, String id, UUID player, boolean present) {
        mutate(level, id, region -> {
            if (present) region.getMembers().addPlayer(player); else region.getMembers().removePlayer(player);
        });
    }

    @Override public void updateDomains(ServerLevel level, String id, Set<UUID> ownersToAdd, Set<UUID> ownersToRemove,
                                        Set<UUID> membersToAdd, Set<UUID> membersToRemove) {
        // All four changes are applied and saved together.
        mutate(level, id, region -> {
            // Removals run before additions, so a UUID that is both removed from and added to the
            // same domain ends up present.
            ownersToRemove.forEach(region.getOwners()::removePlayer);
            membersToRemove.forEach(region.getMembers()::removePlayer);
            ownersToAdd.forEach(region.getOwners()::addPlayer);
            membersToAdd.forEach(region.getMembers()::addPlayer);
        });
    }

    private void mutate(ServerLevel level, String id, Consumer<ProtectedRegion> change) {
        // The financial writer is awaited before the region is read or changed.
        FinancialWriter.await(level.getServer());
        RegionManager manager = manager(level);
        // requireRegion throws before anything is changed, so a bad id or a non-UUID domain leaves
        // the region untouched.
        ProtectedRegion region = requireRegion(manager, id);
        // Copies of both domains are taken first so they can be restored. Every change this class
        // passes in touches only owners and members.
        DefaultDomain owners = new DefaultDomain(region.getOwners()), members = new DefaultDomain(region.getMembers());
        try { change.accept(region); manager.save(); }
        catch (StorageException | RuntimeException saveFailure) {
            // On a failed change or save, the old domains are restored and saved again. A failure
            // of that second save is attached as suppressed, and the caller always receives an
            // IllegalStateException.
            region.setOwners(owners); region.setMembers(members);
            try { manager.save(); } catch (StorageException | RuntimeException compensationFailure) {
                saveFailure.addSuppressed(compensationFailure);
            }
            throw new IllegalStateException("WorldGuard could not save property ownership; operation remains pending.", saveFailure);
        }
    }
}
