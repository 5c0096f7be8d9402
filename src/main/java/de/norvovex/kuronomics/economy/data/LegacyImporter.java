/*
 * Converts economy data from an older format into the current EconomyLedger. world() first
 * test-loads any saved ledger file, trying the current name and then the older one. Unless that
 * ledger is already marked imported, it builds a separate staging ledger from player .dat files,
 * contract and bank-contract JSON, estates JSON, buffer JSON, a global fee value and the "payday"
 * scoreboard objective, and registers it under "kuronomics_economy" only after every step
 * succeeds. account() seeds one player's account at most once per ledger. join() runs it at login
 * and passes newly added accounts to JobService.
 */
package de.norvovex.kuronomics.economy.data;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import de.norvovex.kuronomics.economy.EconomyService;
import de.norvovex.kuronomics.economy.Money;
import de.norvovex.kuronomics.estate.Estate;
import de.norvovex.kuronomics.jobs.JobIds;
import de.norvovex.kuronomics.jobs.JobService;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.PlayerScoreEntry;

public final class LegacyImporter {
    private LegacyImporter() {
    }

    /**
     * Returns early when the ledger already holds the id, so the many calls made during world()
     * never overwrite an account seeded earlier. With no player file, an empty Account is imported
     * instead.
     */
    public static void account(MinecraftServer server, UUID id, EconomyLedger ledger) {
        if (ledger.contains(id)) {
            return;
        }
        Path file = server.getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(id + ".dat");
        Account account = Account.empty();
        if (Files.exists(file)) {
            try {
                // The NbtAccounter stops reading past 64L * 1024 * 1024 = 67,108,864 bytes, so an
                // oversized file fails and reaches the catch below.
                CompoundTag root = NbtIo.readCompressed(file, NbtAccounter.create(64L * 1024 * 1024));
                CompoundTag attachments = root.getCompound("neoforge:attachments");
                // Prefers the newer attachment key and falls back to the older one. If neither is
                // present, getCompound yields an empty compound, so the balance reads as 0, the
                // flag as false and strings as empty.
                CompoundTag old = attachments.contains("kuronomics:player_variables")
                        ? attachments.getCompound("kuronomics:player_variables")
                        : attachments.getCompound("kuronomy:player_variables");
                CompoundTag persistent = root.getCompound("NeoForgeData");
                String job = persistent.getString("job");
                // A blank job becomes "unemployed" before JobIds.legacy maps it, so the mapping
                // never receives an empty id.
                if (job.isBlank()) {
                    job = "unemployed";
                }
                job = JobIds.legacy(job);
                // Balance, job, entry and suspension fields come from the old data; the three
                // numeric fields start at 0. A missing "entry" falls back to the value an empty
                // account would have.
                account = new Account(
                        Money.legacy(old.getDouble("bal")),
                        0,
                        0,
                        0,
                        job,
                        old.contains("entry") ? old.getString("entry") : Account.empty().entry(),
                        old.getBoolean("sus"),
                        old.getString("susreason")
                );
            } catch (IOException | RuntimeException exception) {
                // Wraps any failure with the player's id, so an abort during world() shows which
                // file broke.
                throw new IllegalStateException("Cannot import economy account " + id, exception);
            }
        }
        // Imports through EconomyService on whichever ledger was passed, which is the staging
        // ledger during world().
        new EconomyService(ledger).importAccount(id, account);
    }

    public static void world(MinecraftServer server) {
        Path data = server.getWorldPath(LevelResource.ROOT).resolve("data");
        Path existing = data.resolve("kuronomics_economy.dat");
        if (!Files.exists(existing)) {
            existing = data.resolve("kuronomy_economy.dat");
        }
        if (Files.exists(existing)) {
            try {
                // Allows up to 256 MiB. The loaded ledger is not kept; a parse failure stops
                // startup here instead of letting a fresh import replace unreadable data.
                CompoundTag root = NbtIo.readCompressed(existing, NbtAccounter.create(256L * 1024 * 1024));
                EconomyLedger.load(root.getCompound("data"), server.registryAccess());
            } catch (IOException | RuntimeException exception) {
                throw new IllegalStateException(
                        "Economy ledger is unreadable; restore a backup before starting this world",
                        exception
                );
            }
        }
        EconomyLedger ledger = EconomyLedger.get(server);
        // Once an import has completed, later starts return here and only the check above runs.
        if (ledger.imported()) {
            return;
        }
        // Everything is written to this separate ledger. A failure partway leaves the live ledger
        // untouched, and the live ledger only contributes its paydayEnabled setting.
        EconomyLedger staging = new EconomyLedger();
        Path root = server.getWorldPath(LevelResource.ROOT);
        try {
            Path playerDir = server.getWorldPath(LevelResource.PLAYER_DATA_DIR);
            if (Files.isDirectory(playerDir)) {
                try (var files = Files.list(playerDir)) {
                    // Each file name without ".dat" must be a UUID; any other name makes
                    // UUID.fromString throw and aborts the whole import.
                    for (Path file : files.filter(path -> path.getFileName().toString().endsWith(".dat")).toList()) {
                        account(server, UUID.fromString(file.getFileName().toString().replace(".dat", "")), staging);
                    }
                }
            }
            // Player contracts are read before bank contracts. The estate step below can then drop
            // rent contracts that came from these files.
            readPayments(root.resolve("serverconfig/contracts"), false, staging, server);
            readPayments(root.resolve("serverconfig/bankcontracts"), true, staging, server);
            Path estateFile = root.resolve("serverconfig/estates.json");
            if (Files.exists(estateFile)) {
                for (Map.Entry<String, JsonElement> entry : read(estateFile).getAsJsonObject().entrySet()) {
                    JsonObject value = entry.getValue().getAsJsonObject();
                    // A missing or JSON-null ownerUUID or tenantUUID both mean no party, and no
                    // account is seeded for it.
                    UUID owner = value.has("ownerUUID") && !value.get("ownerUUID").isJsonNull()
                            ? UUID.fromString(value.get("ownerUUID").getAsString())
                            : null;
                    UUID tenant = value.has("tenantUUID") && !value.get("tenantUUID").isJsonNull()
                            ? UUID.fromString(value.get("tenantUUID").getAsString())
                            : null;
                    if (owner != null) {
                        account(server, owner, staging);
                    }
                    if (tenant != null) {
                        account(server, tenant, staging);
                    }
                    // A missing rentPrice means a rent of 0. rentLocked counts only when present
                    // and true.
                    staging.estate(new Estate(
                            value.get("dimensionId").getAsString(),
                            value.get("regionName").getAsString(),
                            Money.parse(value.get("price").getAsString()),
                            value.has("rentPrice") ? Money.parse(value.get("rentPrice").getAsString()) : 0,
                            owner,
                            tenant,
                            value.has("rentLocked") && value.get("rentLocked").getAsBoolean()
                    ));
                    // Contracts named "Rent:" plus the estate key (for key "plot7" that is
                    // "Rent:plot7") are removed from staging once that estate has been added.
                    for (RecurringPayment payment : staging.contracts()) {
                        if (payment.name().equals("Rent:" + entry.getKey())) {
                            staging.removeContract(payment);
                        }
                    }
                }
            }
            Path buffers = root.resolve("serverconfig/buffers");
            if (Files.isDirectory(buffers)) {
                try (var files = Files.list(buffers)) {
                    for (Path file : files.filter(path -> path.getFileName().toString().endsWith("_buffer.json")).toList()) {
                        // A file "<uuid>_buffer.json" yields the player's UUID. The buffer holds a
                        // JSON array of entries with amount and optional name and from.
                        UUID id = UUID.fromString(file.getFileName().toString().replace("_buffer.json", ""));
                        account(server, id, staging);
                        long total = 0;
                        List<Receipt> receipts = new ArrayList<>();
                        for (JsonElement element : read(file).getAsJsonArray()) {
                            JsonObject value = element.getAsJsonObject();
                            // addExact throws ArithmeticException if the running total overflows a
                            // long. Being a RuntimeException, it aborts the import through the
                            // outer catch.
                            long amount = Money.positive(Money.parse(value.get("amount").getAsString()));
                            total = Math.addExact(total, amount);
                            // Builds each receipt label, for example name "Sale" with from
                            // "Market" gives "Sale from Market". With neither field it is just
                            // "Deferred income".
                            String name = value.has("name") && !value.get("name").isJsonNull()
                                    ? value.get("name").getAsString()
                                    : "Deferred income";
                            String from = value.has("from") && !value.get("from").isJsonNull()
                                    ? " from " + value.get("from").getAsString()
                                    : "";
                            receipts.add(new Receipt(id, name + from, amount));
                        }
                        // One settlement per buffer file. Its reference comes from
                        // stableReference("legacy-buffer", id), its account is the one returned by
                        // pending(total), and it carries one receipt per entry; the remaining
                        // collections are empty.
                        new EconomyService(staging).settle(
                                EconomyService.stableReference("legacy-buffer", id.toString()),
                                "legacy buffer " + id,
                                Map.of(id, staging.account(id).pending(total)),
                                List.of(),
                                receipts,
                                Set.of()
                        );
                    }
                }
            }
            Path globals = root.resolve("data").resolve("kuronomy_mapvars.dat");
            if (Files.exists(globals)) {
                // Reads only the older global-variables file name, with a 1 MiB cap. The stored
                // double becomes the fee through BigDecimal.valueOf.
                staging.fee(BigDecimal.valueOf(NbtIo.readCompressed(
                        globals,
                        NbtAccounter.create(1024L * 1024)
                ).getCompound("data").getDouble("fee")));
            }
            staging.paydayEnabled(ledger.paydayEnabled());
            Objective objective = server.getScoreboard().getObjective("payday");
            // Skipped when the objective or the profile cache is absent. Score holders whose names
            // do not resolve to a cached profile are skipped as well.
            if (objective != null && server.getProfileCache() != null) {
                for (PlayerScoreEntry score : server.getScoreboard().listPlayerScores(objective)) {
                    Optional<GameProfile> profile = server.getProfileCache().get(score.owner());
                    if (profile.isPresent()) {
                        UUID id = profile.get().getId();
                        account(server, id, staging);
                        new EconomyService(staging).updateAccount(
                                id,
                                account -> account.ticks(Math.max(0, score.value()))
                        );
                    }
                }
            }
            // The flag is set before registering, so the next start returns early at the imported
            // check.
            staging.imported(true);
            server.overworld().getDataStorage().set("kuronomics_economy", staging);
        } catch (IOException | RuntimeException exception) {
            // Any I/O or runtime failure in the steps above ends up here, before the staging
            // ledger is registered.
            throw new IllegalStateException("Legacy economy import failed; original files unchanged", exception);
        }
    }

    /**
     * Bank files are every ".json" file, and their payer comes from "playerId" with no receiver.
     * Player contract files end in "_outgoing.json" and need both payerUUID and receiverUUID. Each
     * party's account is seeded before its contract is added.
     */
    private static void readPayments(
            Path directory,
            boolean bank,
            EconomyLedger ledger,
            MinecraftServer server
    ) throws IOException {
        if (!Files.isDirectory(directory)) {
            return;
        }
        try (var files = Files.list(directory)) {
            for (Path file : files.filter(path -> path.getFileName().toString().endsWith(bank ? ".json" : "_outgoing.json")).toList()) {
                for (JsonElement element : read(file).getAsJsonArray()) {
                    JsonObject value = element.getAsJsonObject();
                    UUID payer = UUID.fromString(value.get(bank ? "playerId" : "payerUUID").getAsString());
                    UUID receiver = bank ? null : UUID.fromString(value.get("receiverUUID").getAsString());
                    account(server, payer, ledger);
                    if (receiver != null) {
                        account(server, receiver, ledger);
                    }
                    ledger.addContract(new RecurringPayment(
                            payer,
                            receiver,
                            Money.parse(value.get("amount").getAsString()),
                            value.get("name").getAsString()
                    ));
                }
            }
        }
    }

    /**
     * Parses one whole JSON file. Malformed content throws from Gson as a RuntimeException, which
     * the callers' catch blocks handle.
     */
    private static JsonElement read(Path file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file)) {
            return JsonParser.parseReader(reader);
        }
    }

    public static void join(ServerPlayer player) {
        EconomyLedger ledger = EconomyLedger.get(player.server);
        // The contains check must run before account(), which adds the id. Only players seen for
        // the first time are passed on to JobService.
        boolean imported = !ledger.contains(player.getUUID());
        account(player.server, player.getUUID(), ledger);
        if (imported) {
            JobService.get(player.server).imported(player.getUUID(), ledger.account(player.getUUID()));
        }
    }
}
