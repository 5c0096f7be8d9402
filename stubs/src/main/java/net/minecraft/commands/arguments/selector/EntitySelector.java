// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;

// What an entity argument named: one player by name or UUID, or a selector (@p nearest, @r random, @a all, @e all, @s self).
public class EntitySelector {
    private final int maxResults;
    private final boolean includesEntities;
    private final boolean usesSelector;
    @Nullable private final String playerName;
    @Nullable private final UUID entityUUID;
    private final char selector;

    public EntitySelector(int maxResults, boolean includesEntities, boolean usesSelector, @Nullable String playerName, @Nullable UUID entityUUID, char selector) {
        this.maxResults = maxResults;
        this.includesEntities = includesEntities;
        this.usesSelector = usesSelector;
        this.playerName = playerName;
        this.entityUUID = entityUUID;
        this.selector = selector;
    }

    public int getMaxResults() { return maxResults; }

    public boolean includesEntities() { return includesEntities; }

    public boolean isSelfSelector() { return selector == 's'; }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> players = findPlayers(source);
        if (players.size() != 1) throw EntityArgument.NO_PLAYERS_FOUND.create();
        return players.getFirst();
    }

    /**
     * Unlike the game's selector, this one holds no bracketed filter predicates. Candidates are
     * narrowed only by name, UUID, the self selector and the maxResults cap.
     */
    public List<ServerPlayer> findPlayers(CommandSourceStack source) throws CommandSyntaxException {
        if (usesSelector && !source.hasPermission(2)) throw EntityArgument.ERROR_SELECTORS_NOT_ALLOWED.create();
        if (playerName != null) {
            ServerPlayer player = source.getServer().getPlayerList().getPlayerByName(playerName);
            return player == null ? List.of() : List.of(player);
        }
        if (entityUUID != null) {
            ServerPlayer player = source.getServer().getPlayerList().getPlayer(entityUUID);
            return player == null ? List.of() : List.of(player);
        }
        if (selector == 's') return source.getEntity() instanceof ServerPlayer self ? List.of(self) : List.of();
        List<ServerPlayer> players = new ArrayList<>(source.getServer().getPlayerList().getPlayers());
        if (selector == 'p') players.sort(Comparator.comparing((ServerPlayer p) -> p.serverLevel() != source.getLevel()).thenComparingDouble(p -> p.distanceToSqr(source.getPosition())));
        if (selector == 'r') Collections.shuffle(players);
        return players.size() > maxResults ? List.copyOf(players.subList(0, maxResults)) : players;
    }
}
