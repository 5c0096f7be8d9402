/*
 * Turns handed-in items into job earnings in two phases, so an interrupted delivery can be
 * finished later without paying twice. deliver previews the reward, removes the items and writes a
 * marker into the player's persistent data. The marker holds a transaction reference, the job, the
 * PayDay sequence, the resulting total earnings and per-task counters. deliver then calls recover,
 * which commits a ledger transaction under that reference, saves, and clears the marker. recover
 * also runs at the start of every delivery and before job appointments, so a marker left behind is
 * committed before anything that would invalidate it.
 */
package de.norvovex.kuronomics.jobs;

import de.norvovex.kuronomics.economy.FinancialPersistence;
import de.norvovex.kuronomics.economy.FinancialWriter;
import de.norvovex.kuronomics.economy.PlayerPersistence;
import de.norvovex.kuronomics.economy.data.Account;
import de.norvovex.kuronomics.economy.data.EconomyLedger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class JobDelivery {
    private static final String MARKER = "kuronomics_job_delivery";
    private JobDelivery() {}

    public static long deliver(ServerPlayer p, int count) {
        // A leftover marker is committed before a new one can overwrite it.
        recover(p); ItemStack stack = p.getMainHandItem(); if (count < 1 || count > stack.getCount()) throw new IllegalArgumentException("Not enough items in your hand.");
        JobService jobs = JobService.get(p.server); EconomyLedger ledger = EconomyLedger.get(p.server); Account before = ledger.account(p.getUUID());
        // A null preview means no task applies or the PayDay cap is reached; nothing has been
        // removed yet at this point.
        Account after = jobs.preview(p, "deliver_item", stack.getItem(), p.blockPosition(), stack, count, true); if (after == null) throw new IllegalArgumentException("No applicable delivery task, or the PayDay cap has been reached.");
        // The marker stores absolute totals rather than a delta. For example, earnings going from
        // 500 to 750 stores 750, and deliver returns 250.
        UUID reference = UUID.randomUUID(); CompoundTag pending = new CompoundTag(); pending.putUUID("reference", reference); pending.putString("job", before.job()); pending.putLong("sequence", before.paydaySequence()); pending.putLong("earnings", after.jobEarnings()); CompoundTag counters = new CompoundTag(); after.taskEarnings().forEach(counters::putLong); pending.put("counters", counters);
        // Items are removed and the marker is written before the ledger commit, so an interruption
        // between them leaves a marker for the next recover.
        stack.shrink(count); p.getInventory().setChanged(); p.getPersistentData().put(MARKER, pending); recover(p); p.containerMenu.broadcastChanges();
        return after.jobEarnings() - before.jobEarnings();
    }

    // Commits a delivery left on the player by deliver(); the transaction reference keeps the reward from being paid twice.
    public static void recover(ServerPlayer p) {
        if (!p.getPersistentData().contains(MARKER)) return; CompoundTag pending = p.getPersistentData().getCompound(MARKER); UUID reference = pending.getUUID("reference"); EconomyLedger ledger = EconomyLedger.get(p.server); Account rewardedBefore = null; Account rewardedAfter = null;
        // A reference already present in the ledger means the reward was paid, so only the save
        // and marker removal run again.
        if (!ledger.hasTransaction(reference)) {
            // The marker is bound to the job and PayDay sequence it was created under; if either
            // has changed, this throws and the marker stays in place.
            Account account = ledger.account(p.getUUID()); if (!account.job().equals(pending.getString("job")) || account.paydaySequence() != pending.getLong("sequence")) throw new IllegalStateException("Pending job delivery must be recovered before changing jobs or processing PayDay.");
            // Stored earnings below the current total mean the account moved past this delivery,
            // so recovery stops; equal or higher values are accepted.
            Map<String, Long> counters = new HashMap<>(); CompoundTag saved = pending.getCompound("counters"); for (String key : saved.getAllKeys()) counters.put(key, saved.getLong(key)); long earnings = pending.getLong("earnings"); if (earnings < account.jobEarnings()) throw new IllegalStateException("Delivery earnings changed before recovery.");
            PlayerPersistence.save(p);
            rewardedBefore = account;
            // The stored total and counters replace the account's values instead of being added to
            // them.
            rewardedAfter = account.earnings(earnings, counters);
            ledger.commitTransaction(reference, "job-delivery:" + p.getUUID(), Map.of(p.getUUID(), rewardedAfter), List.of(), List.of(), Set.of());
        }
        // The marker is cleared only after the financial save has been written, and task progress
        // is recorded only when this call made the commit.
        FinancialPersistence.save(p.server); FinancialWriter.await(p.server); if (rewardedAfter != null) JobTaskProgress.record(p, rewardedBefore, rewardedAfter); p.getPersistentData().remove(MARKER);
    }
}
