/*
 * Registers the player and operator commands for jobs and work zones. `/jobs` on its own opens the
 * nearest job terminal, and its subcommands quit, reload (permission level 3), list and deliver.
 * `/editjobs` and `/applications` are gated by JobPermissions. `/workzone` (permission level 2)
 * creates, deletes, lists and inspects zones that are bound to a region from the property
 * integration. Commands that change zones save through FinancialPersistence after each change.
 */
package de.norvovex.kuronomics.jobs;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import de.norvovex.kuronomics.block.JobTerminalBlockEntity;
import de.norvovex.kuronomics.command.EconomyCommands;
import de.norvovex.kuronomics.economy.FinancialPersistence;
import de.norvovex.kuronomics.economy.Money;
import de.norvovex.kuronomics.economy.data.Account;
import de.norvovex.kuronomics.integration.PropertyIntegration;
import de.norvovex.kuronomics.integration.PropertyIntegrations;
import de.norvovex.kuronomics.menu.JobMenu;
import de.norvovex.kuronomics.terminal.JobLocator;
import de.norvovex.kuronomics.terminal.TerminalLocator;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

@EventBusSubscriber(modid = "kuronomics")
public final class JobCommands {
    @SubscribeEvent
    public static void register(RegisterCommandsEvent e) {
        // JobAppointments also registers a "jobs" literal; Brigadier merges children of same-named
        // nodes, so appoint, fire and confirm sit beside these subcommands.
        e.getDispatcher().register(Commands.literal("jobs").executes(EconomyCommands.safe(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            Optional<TerminalLocator.Located<JobTerminalBlockEntity>> terminal = JobLocator.nearest(p);
            // Without a terminal in reach the command reports failure and returns 0.
            if (terminal.isEmpty()) { c.getSource().sendFailure(Component.translatable("kuronomics.jobs.no_terminal")); return 0; }
            // The open flag is false here and true only behind the edit permission check in
            // /editjobs.
            terminal.orElseThrow().terminal().open(p, false); return 1;
        })).then(Commands.literal("quit").executes(EconomyCommands.safe(c -> { ServerPlayer player = c.getSource().getPlayerOrException(); JobService.get(player.server).quit(player); return 1; })))
                .then(Commands.literal("reload").requires(s -> s.hasPermission(3)).executes(EconomyCommands.safe(c -> { JobService.get(c.getSource().getServer()).reload(); return EconomyCommands.message(c, "Jobs reloaded successfully."); })))
                .then(Commands.literal("list").executes(EconomyCommands.safe(c -> { JobService service = JobService.get(c.getSource().getServer()); Account account = c.getSource().getEntity() instanceof ServerPlayer p ? EconomyCommands.ledger(c).account(p.getUUID()) : Account.empty();
                    // The real account is summarized only for the job the player holds; every
                    // other job is summarized from an empty account with just that job id set, so
                    // personal stats never appear on other jobs.
                    for (JobRegistry.Job job : service.registry().jobs().values()) c.getSource().sendSuccess(() -> Component.literal(job.id() + " — ").append(service.summary(account.job().equals(job.id()) ? account : Account.empty().job(job.id()))), false); return 1; })))
                .then(Commands.literal("deliver").then(Commands.argument("count", IntegerArgumentType.integer(1, 64)).executes(EconomyCommands.safe(c -> { ServerPlayer p = c.getSource().getPlayerOrException(); p.getMainHandItem(); int count = IntegerArgumentType.getInteger(c, "count"); long gained = JobDelivery.deliver(p, count); return EconomyCommands.message(c, "Delivered " + count + " items. Next PayDay: +" + Money.format(gained)); })))));
        e.getDispatcher().register(Commands.literal("editjobs").executes(EconomyCommands.safe(c -> {
            // The permission check comes before the terminal lookup, so players without permission
            // get the permission message even when they are away from a terminal.
            ServerPlayer p = c.getSource().getPlayerOrException(); if (!JobPermissions.edit(p)) { c.getSource().sendFailure(Component.translatable("kuronomics.jobs.permission")); return 0; }
            Optional<TerminalLocator.Located<JobTerminalBlockEntity>> terminal = JobLocator.nearest(p); if (terminal.isEmpty()) { c.getSource().sendFailure(Component.translatable("kuronomics.jobs.no_terminal")); return 0; }
            terminal.orElseThrow().terminal().open(p, true); return 1;
        })));
        // Opens the applications menu directly, with no terminal required, for players passing
        // JobPermissions.manage.
        e.getDispatcher().register(Commands.literal("applications").executes(EconomyCommands.safe(c -> { ServerPlayer p = c.getSource().getPlayerOrException(); if (!JobPermissions.manage(p)) { c.getSource().sendFailure(Component.translatable("kuronomics.jobs.permission")); return 0; } JobMenu.openApplications(p); return 1; })));
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("workzone").requires(s -> s.hasPermission(2));
        root.then(Commands.literal("create").then(Commands.argument("name", StringArgumentType.word()).executes(EconomyCommands.safe(c -> {
            // The form without a region argument takes the region the player is standing in; it
            // throws when the integration is unavailable or the player is outside every region.
            ServerPlayer player = c.getSource().getPlayerOrException(); PropertyIntegration integration = PropertyIntegrations.get(); if (!integration.available()) throw new IllegalStateException("WorldGuard is not installed; WorkZone constraints are unavailable.");
            PropertyIntegration.Region region = integration.at(player).orElseThrow(() -> new IllegalArgumentException("You are not standing inside a WorldGuard region."));
            WorkZones.get(player.server).create(player.serverLevel(), StringArgumentType.getString(c, "name"), region.name()); FinancialPersistence.save(player.server); return EconomyCommands.message(c, "WorkZone created for " + region.name() + ".");
        })).then(Commands.argument("worldguard-region", StringArgumentType.word()).suggests((c, b) -> SharedSuggestionProvider.suggest(PropertyIntegrations.get().available() ? PropertyIntegrations.get().regionNames(c.getSource().getLevel()) : Set.of(), b)).executes(EconomyCommands.safe(c -> { MinecraftServer server = c.getSource().getServer(); WorkZones.get(server).create(c.getSource().getLevel(), StringArgumentType.getString(c, "name"), StringArgumentType.getString(c, "worldguard-region")); FinancialPersistence.save(server); return EconomyCommands.message(c, "WorkZone created."); })))));
        // delete and info share one argument shape; require(name) runs first, so an unknown name
        // fails for both before anything is deleted or printed.
        for (String action : new String[] {"delete", "info"}) root.then(Commands.literal(action).then(Commands.argument("name", StringArgumentType.word()).suggests((c, b) -> SharedSuggestionProvider.suggest(WorkZones.get(c.getSource().getServer()).all().stream().map(WorkZones.Zone::name), b)).executes(EconomyCommands.safe(c -> { WorkZones store = WorkZones.get(c.getSource().getServer()); String name = StringArgumentType.getString(c, "name"); WorkZones.Zone z = store.require(name); if (action.equals("delete")) { store.delete(name); FinancialPersistence.save(c.getSource().getServer()); return EconomyCommands.message(c, "WorkZone deleted. Jobs requiring it cannot earn there until it is recreated."); } return EconomyCommands.message(c, z.name() + " | " + z.dimension() + " | WorldGuard region: " + z.region()); }))));
        root.then(Commands.literal("list").executes(EconomyCommands.safe(c -> { for (WorkZones.Zone z : WorkZones.get(c.getSource().getServer()).all()) EconomyCommands.message(c, z.name() + " | " + z.dimension() + " | " + z.region()); return 1; })));
        // Checks each zone separately by passing a one-name list to contains, prints every zone
        // the player is in, and returns how many matched. Brigadier merges this executes into the
        // same "info" node that takes a name, so both forms work.
        root.then(Commands.literal("info").executes(EconomyCommands.safe(c -> { ServerPlayer player = c.getSource().getPlayerOrException(); WorkZones store = WorkZones.get(player.server); if (!PropertyIntegrations.get().available()) throw new IllegalStateException("WorldGuard is not installed; WorkZone constraints are unavailable."); int count = 0; for (WorkZones.Zone z : store.all()) if (store.contains(player.serverLevel(), player.blockPosition(), List.of(z.name()))) { EconomyCommands.message(c, z.name() + " | " + z.dimension() + " | WorldGuard region: " + z.region()); count++; } if (count == 0) throw new IllegalArgumentException("You are not standing inside a WorkZone."); return count; })));
        e.getDispatcher().register(root);
    }
}
