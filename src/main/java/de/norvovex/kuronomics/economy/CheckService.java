/*
 * Drafts, validates and redeems check items whose amount lives in the item's custom data. A blank
 * check first gets a pending cents amount from draft. validate, or the ledger-based issue
 * overload, then registers a claim UUID with EconomyService.issueCheck and returns a fresh check
 * stack that carries that claim. redeem exchanges the claim through redeemCheck, shrinks the stack
 * and logs a mailbox deposit. Checks without a claim take a legacy path that pays out their stored
 * "worth" double, converted by Money.legacy.
 */
package de.norvovex.kuronomics.economy;

import de.norvovex.kuronomics.economy.data.EconomyLedger;
import de.norvovex.kuronomics.item.Prices;
import de.norvovex.kuronomics.mailbox.MailboxService;
import de.norvovex.kuronomics.registry.ModContent;
import de.norvovex.kuronomics.util.ModText;

import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class CheckService {
    private CheckService() {}

    /**
     * Rejects any stack that is not a check, already holds a claim or has a positive legacy worth.
     * Only the pending amount is written under "draftCents" and the name is changed, so no ledger
     * call happens here.
     */
    public static void draft(ItemStack check, long valueCents) {
        if (!check.is(ModContent.CHECK.get()) || Prices.data(check).hasUUID("claim")
                || Prices.data(check).getDouble("worth") > 0.0) {
            throw new IllegalArgumentException("You need an empty check! You can get one at the ATM.");
        }
        // Amounts are in cents, so 50_000 is the $500 floor: 49_999 throws and 50_000 passes.
        if (valueCents < 50_000L) {
            throw new IllegalArgumentException("Minimum check is $500");
        }
        CustomData.update(DataComponents.CUSTOM_DATA, check, tag -> tag.putLong("draftCents", valueCents));
        check.set(DataComponents.CUSTOM_NAME, ModText.checkName("Written Check", valueCents));
    }

    /**
     * A new random claim is registered with the ledger before the stack is built. This overload
     * takes no player, so no mailbox entry is written.
     */
    public static ItemStack issue(EconomyLedger ledger, long valueCents) {
        UUID claim = UUID.randomUUID();
        new EconomyService(ledger).issueCheck(valueCents, claim);
        return issue(claim, valueCents);
    }

    /**
     * Builds a new single check stack. redeem reads only the "claim" tag and takes the amount from
     * the ledger, so the "valueCents" tag here is not what gets paid out.
     */
    private static ItemStack issue(UUID claim, long valueCents) {
        ItemStack check = new ItemStack(ModContent.CHECK.get());
        CustomData.update(DataComponents.CUSTOM_DATA, check, tag -> {
            tag.putUUID("claim", claim);
            tag.putLong("valueCents", valueCents);
        });
        check.set(DataComponents.CUSTOM_NAME, ModText.checkName(valueCents));
        return check;
    }

    public static ItemStack validate(ServerPlayer issuer, ItemStack draft) {
        if (!draft.is(ModContent.CHECK.get()) || Prices.data(draft).hasUUID("claim")
                || Prices.data(draft).getDouble("worth") > 0.0) {
            throw new IllegalArgumentException("Insert a check that has not been validated yet.");
        }
        CompoundTag data = Prices.data(draft);
        // A "draftCents" value written by draft wins. Otherwise the legacy "preworth" double is
        // converted to cents; a missing key yields a value under the floor and the check is
        // rejected.
        long value = data.contains("draftCents") ? data.getLong("draftCents") : Money.legacy(data.getDouble("preworth"));
        if (value < 50_000L) {
            throw new IllegalArgumentException("Define the check amount first with /checkdefine");
        }
        // The claim is stored on the draft as "validationId" before the ledger call, so validating
        // the same draft again reuses the same claim instead of minting a new one.
        UUID claim = data.hasUUID("validationId") ? data.getUUID("validationId") : UUID.randomUUID();
        if (!data.hasUUID("validationId")) {
            CustomData.update(DataComponents.CUSTOM_DATA, draft, tag -> tag.putUUID("validationId", claim));
        }
        EconomyService service = new EconomyService(EconomyLedger.get(issuer.server));
        // When issueCheck returns false, the mailbox withdrawal is skipped, but a check stack for
        // the same claim is still returned below.
        if (service.issueCheck(issuer.getUUID(), value, claim)) {
            new MailboxService(issuer.server).withdrawal(issuer.getUUID(), value,
                    service.getBalance(issuer.getUUID()), claim, "Validated check");
        }
        return issue(claim, value);
    }

    public static void redeem(ServerPlayer player, ItemStack check) {
        if (!check.is(ModContent.CHECK.get())) {
            throw new IllegalArgumentException("Insert a check to redeem.");
        }
        EconomyLedger ledger = EconomyLedger.get(player.server);
        new EconomyService(ledger).requireActive(player.getUUID());
        CompoundTag data = Prices.data(check);
        // Legacy check path. Each redemption gets a fresh random reference, and the stack shrinks
        // only when adjust returns true; otherwise the method returns quietly with the item
        // intact.
        if (!data.hasUUID("claim")) {
            long legacy = Money.legacy(data.getDouble("worth"));
            if (legacy <= 0L) {
                throw new IllegalArgumentException("This check has no value.");
            }
            UUID id = UUID.randomUUID();
            EconomyService service = new EconomyService(ledger);
            if (service.adjust(player.getUUID(), legacy, id, "legacy check redemption")) {
                check.shrink(1);
                new MailboxService(player.server).deposit(player.getUUID(), legacy,
                        service.getBalance(player.getUUID()), id, "Check redeemed");
            }
            return;
        }
        UUID claim = data.getUUID("claim");
        // The payout amount comes from the ledger's record for the claim, read before redeemCheck
        // consumes it.
        long value = ledger.checkValue(claim);
        EconomyService service = new EconomyService(ledger);
        if (!service.redeemCheck(player.getUUID(), claim)) {
            throw new IllegalArgumentException("This check has already been redeemed or is invalid.");
        }
        check.shrink(1);
        // The mailbox reference is derived from the claim, so the deposit for a given check always
        // carries the same reference.
        UUID reference = EconomyService.stableReference("check-redemption", claim.toString());
        new MailboxService(player.server).deposit(player.getUUID(), value,
                service.getBalance(player.getUUID()), reference, "Check redeemed");
    }
}
