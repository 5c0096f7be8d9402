/*
 * Turns stored UUIDs into display names for economy owners and text summaries. Player names come
 * from the online player list first, then names remembered by the mailbox store, then the server's
 * profile cache, with fixed fallback strings. resolve applies the same lookup to every UUID
 * written inside a summary string.
 */
package de.norvovex.kuronomics.util;

import com.mojang.authlib.GameProfile;

import de.norvovex.kuronomics.company.Company;
import de.norvovex.kuronomics.economy.EconomicOwner;
import de.norvovex.kuronomics.economy.data.EconomyLedger;
import de.norvovex.kuronomics.mailbox.MailboxStore;

import java.util.UUID;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;

/** Resolves persisted UUIDs to current or last known player names. */
public final class PlayerNames {
    /**
     * Matches the canonical 8-4-4-4-12 hex layout in either letter case.
     */
    private static final Pattern UUID_TEXT = Pattern.compile(
            "[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12}", Pattern.CASE_INSENSITIVE);

    private PlayerNames() {
    }

    public static String owner(MinecraftServer server, EconomicOwner owner) {
        // Company owners are looked up in the ledger; a missing company yields Unknown Company
        // rather than failing.
        return switch (owner.type()) {
            case STATE -> "Bank";
            case PLAYER -> get(server, owner.id());
            case COMPANY -> {
                Company company = EconomyLedger.get(server).companies().company(owner.id());
                yield company == null ? "Unknown Company" : company.name();
            }
        };
    }

    /** Returns the player's current name when online, otherwise the last known profile name. */
    public static String get(MinecraftServer server, UUID id) {
        // A null id is shown as Bank, the same label used for state owners.
        if (id == null) {
            return "Bank";
        }
        ServerPlayer player = server.getPlayerList().getPlayer(id);
        if (player != null) {
            return player.getGameProfile().getName();
        }
        // Prefer names remembered by the mailbox store over the server profile cache.
        String remembered = MailboxStore.get(server).knownName(id);
        if (remembered != null) {
            return remembered;
        }
        GameProfileCache cache = server.getProfileCache();
        // Without a profile cache, or when the cache has no entry, the result is Unknown player.
        if (cache == null) {
            return "Unknown player";
        }
        return cache.get(id).map(GameProfile::getName).orElse("Unknown player");
    }

    /** Replaces embedded owner UUIDs, retaining the prose around them. */
    public static String resolve(MinecraftServer server, String summary) {
        return resolve(summary, id -> get(server, id));
    }

    public static String resolve(String summary, Function<UUID, String> resolver) {
        // Each match is parsed back into a UUID before the resolver is called. quoteReplacement
        // keeps a $ or backslash in a resolved name from being read as a group reference by
        // replaceAll.
        return UUID_TEXT.matcher(summary).replaceAll(match -> Matcher.quoteReplacement(
                resolver.apply(UUID.fromString(match.group()))));
    }
}
