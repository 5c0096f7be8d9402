/*
 * Runs job appointments and firings as a two-step process. A request checks the actor's authority
 * through JobService, stores a Pending entry under the actor's UUID for the current server, and
 * shows a prompt carrying a random token. `/jobs confirm <token>` then checks that entry again and
 * applies it. Each actor has at most one pending request per server, so a new request replaces the
 * earlier one. Firing is an appointment to the "unemployed" job id.
 */
package de.norvovex.kuronomics.jobs;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;

import de.norvovex.kuronomics.command.CompanyCommands;
import de.norvovex.kuronomics.command.EconomyCommands;
import de.norvovex.kuronomics.company.CompanyChat;
import de.norvovex.kuronomics.economy.FinancialPersistence;
import de.norvovex.kuronomics.mailbox.MailboxStore;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

@EventBusSubscriber(modid = "kuronomics")
public final class JobAppointments {
    private JobAppointments() {}
    /**
     * token must match the typed confirm argument; before is the target's job when the request was
     * made; registry is the job registry revision at that time; expires is epoch milliseconds.
     */
    private record Pending(UUID token, UUID target, String before, String next, long registry, long expires) {}
    /**
     * The outer map is weakly keyed by server, and the inner map is keyed by the actor who issued
     * the request.
     */
    private static final Map<MinecraftServer, Map<UUID, Pending>> pending = new WeakHashMap<>();

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("jobs");
        root.then(Commands.literal("appoint")
                .then(Commands.argument("player", StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider.suggest(CompanyCommands.playerNames(c.getSource().getServer()), b))
                        .then(Commands.argument("job", StringArgumentType.word())
                                .suggests((c, b) -> { JobService service = JobService.get(c.getSource().getServer());
                                    UUID actor = c.getSource().getPlayerOrException().getUUID(); UUID target;
                                    try { target = target(c); } catch (IllegalArgumentException ignored) { return b.buildFuture(); }
                                    return SharedSuggestionProvider.suggest(service.registry().jobs().keySet().stream()
                                            .filter(id -> { try { service.requireAppointment(actor, target, id); return true; } catch (RuntimeException ignored) { return false; } }), b);
                                })
                                .executes(EconomyCommands.safe(c -> request(c, StringArgumentType.getString(c, "job")))))));
        root.then(Commands.literal("fire")
                .then(Commands.argument("player", StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider.suggest(CompanyCommands.playerNames(c.getSource().getServer()), b))
                        .executes(EconomyCommands.safe(c -> request(c, "unemployed")))));
        root.then(Commands.literal("confirm")
                .then(Commands.argument("token", StringArgumentType.word())
                        .executes(EconomyCommands.safe(c -> {
                            MinecraftServer server = c.getSource().getServer(); UUID actor = c.getSource().getPlayerOrException().getUUID();
                            // Only the confirming player's own pending entry is consulted, so a
                            // token from another player's prompt never matches.
                            Map<UUID, Pending> requests = pending.computeIfAbsent(server, ignored -> new HashMap<>()); Pending p = requests.get(actor);
                            JobService jobs = JobService.get(server);
                            // Expiry uses a strict less-than, so a confirm at exactly the expiry
                            // millisecond still passes; a failed check leaves the stale entry in
                            // place.
                            if (p == null || !p.token().toString().equals(StringArgumentType.getString(c, "token")) || p.expires() < System.currentTimeMillis()) throw new IllegalArgumentException("This appointment expired. Run the command again.");
                            // A registry reload or any job change since the prompt voids the
                            // request, so the confirmation only applies to the state the actor
                            // reviewed.
                            if (p.registry() != jobs.registryRevision() || !EconomyCommands.ledger(c).account(p.target()).job().equals(p.before())) throw new IllegalArgumentException("The job changed. Review the appointment again.");
                            // A pending delivery from an online target is committed while they
                            // still hold the old job, because recover refuses to run once the job
                            // has changed.
                            ServerPlayer online = server.getPlayerList().getPlayer(p.target()); if (online != null) JobDelivery.recover(online);
                            // The entry is removed only after appoint and the save succeed, so a
                            // failure here leaves it available to retry until it expires.
                            jobs.appoint(actor, p.target(), p.next()); FinancialPersistence.save(server); requests.remove(actor);
                            LogUtils.getLogger().info("Job appointment: actor={} target={} from={} to={}", actor, p.target(), p.before(), p.next());
                            return EconomyCommands.message(c, "§aJob updated.");
                        }))));
        event.getDispatcher().register(root);
    }

    /**
     * Resolves the player argument to a UUID: an online player with that exact name first, then
     * known players matched ignoring case; zero or several matches throw.
     */
    private static UUID target(CommandContext<CommandSourceStack> c) {
        String name = StringArgumentType.getString(c, "player"); MinecraftServer server = c.getSource().getServer();
        ServerPlayer online = server.getPlayerList().getPlayerByName(name); if (online != null) return online.getUUID();
        List<Map.Entry<UUID, String>> matches = MailboxStore.get(server).knownPlayers().entrySet().stream().filter(e -> e.getValue().equalsIgnoreCase(name)).toList();
        if (matches.size() != 1) throw new IllegalArgumentException("Can't find that player. They need to have joined this server.");
        return matches.getFirst().getKey();
    }

    /**
     * Validates the appointment, rejects a no-op where the target already holds the job, then
     * stores a Pending entry that is valid for 60 seconds. For example, a request made at
     * 1,000,000 ms expires at 1,060,000 ms.
     */
    private static int request(CommandContext<CommandSourceStack> c, String next) throws CommandSyntaxException {
        MinecraftServer server = c.getSource().getServer(); UUID actor = c.getSource().getPlayerOrException().getUUID(); UUID target = target(c);
        JobService jobs = JobService.get(server); jobs.requireAppointment(actor, target, next); String before = EconomyCommands.ledger(c).account(target).job();
        if (before.equals(next)) throw new IllegalArgumentException("That player already holds this job.");
        Map<UUID, Pending> requests = pending.computeIfAbsent(server, ignored -> new HashMap<>());
        // Expired requests of every actor on this server are pruned here, only when a new request
        // is made.
        requests.values().removeIf(request -> request.expires() < System.currentTimeMillis());
        Pending p = new Pending(UUID.randomUUID(), target, before, next, jobs.registryRevision(), System.currentTimeMillis() + 60_000L);
        requests.put(actor, p);
        // "unemployed" is shown with a fixed label because its name is not read from the registry;
        // any other id uses the registry job's display name.
        String job = next.equals("unemployed") ? "Unemployed" : jobs.registry().jobs().get(next).name();
        c.getSource().sendSuccess(() -> CompanyChat.confirm("Job Appointment", "§7Set §e" + StringArgumentType.getString(c, "player") + "§7's job to §e" + job + "§7?\n§eThis replaces their current job and its authority.", "Confirm", "/jobs confirm " + p.token(), 60), false);
        return 1;
    }
}
