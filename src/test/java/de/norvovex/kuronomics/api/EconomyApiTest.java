/*
 * Exercises the economy API the way another mod would call it, through test.call on the server
 * thread. It covers idempotent transfers, refusals reported by status, holds with capture and
 * release, treasury payments and rewards, and what event listeners may do. Each test starts a
 * fresh server in a temporary folder. There Alice holds 10_000 cents, from the $100 given by
 * command, and Bob holds nothing. Listeners go on the global NeoForge bus and are removed in
 * finally.
 */
package de.norvovex.kuronomics.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import de.norvovex.kuronomics.TestServer;
import de.norvovex.kuronomics.api.EconomyApi.Timing;
import de.norvovex.kuronomics.api.OperationResult.Status;
import de.norvovex.kuronomics.api.event.EconomyTransactionEvent;
import de.norvovex.kuronomics.economy.EconomicOwner;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The public economy API as another mod calls it on the server thread: transfers, holds, bank payments, rewards and events. */
class EconomyApiTest {
    @TempDir
    Path dir;

    @Test
    void transferAppliesOncePerReferenceAndIsAnnouncedAfterCommit() {
        List<EconomyTransactionEvent> seen = new CopyOnWriteArrayList<>();
        Consumer<EconomyTransactionEvent> listener = seen::add;
        NeoForge.EVENT_BUS.addListener(EconomyTransactionEvent.class, listener);
        try (TestServer test = start()) {
            // This one context is reused for the replay and for the conflicting call below.
            EconomyApi.Context context = context("rent");
            assertEquals(Status.SUCCESS, transfer(test, "Alice", "Alice", "Bob", 2_500, context).status());
            // The same reference and arguments are a replay; another amount under it is refused.
            assertEquals(Status.ALREADY_APPLIED, transfer(test, "Alice", "Alice", "Bob", 2_500, context).status());
            assertEquals(Status.INVALID, transfer(test, "Alice", "Alice", "Bob", 2_600, context).status());
            // 10_000 - 2_500 = 7_500, so only the first of the three calls moved money.
            assertEquals(7_500, test.balance("Alice").posted());
            assertEquals(2_500, test.balance("Bob").posted());
            // The event is announced after commit and may lag, so the list is polled until this
            // reference shows up.
            TestServer.awaitTrue(() -> seen.stream().anyMatch(e -> e.context().reference().equals(context.reference())));
            List<EconomyTransactionEvent> mine = seen.stream().filter(e -> e.context().reference().equals(context.reference())).toList();
            // The replay announced nothing, so exactly one event carries the reference.
            assertEquals(1, mine.size());
            assertEquals(owner(test, "Alice"), mine.get(0).payer());
            assertEquals(owner(test, "Bob"), mine.get(0).recipient());
            assertEquals(2_500, mine.get(0).cents());
            // The reason comes from context("rent"): namespace kuronomics-test, with the reason as
            // the path.
            assertEquals("kuronomics-test:rent", mine.get(0).context().reason().toString());
        } finally {
            NeoForge.EVENT_BUS.unregister(listener);
        }
    }

    @Test
    void transfersAreRefusedWithAStatusAndChangeNothing() {
        try (TestServer test = start()) {
            // Alice holds 10_000 cents, so 10_001 is one cent too many.
            assertEquals(Status.INSUFFICIENT_FUNDS, transfer(test, "Alice", "Alice", "Bob", 10_001, context("x")).status());
            // Bob may not spend Alice's account.
            assertEquals(Status.DENIED, transfer(test, "Bob", "Alice", "Bob", 100, context("x")).status());
            // A random player id has no account, so the recipient is reported as NOT_FOUND.
            assertEquals(Status.NOT_FOUND, test.call(() -> api(test).transfer(test.player("Alice"), owner(test, "Alice"),
                    EconomyApi.player(UUID.randomUUID()), 100, Timing.IMMEDIATE, context("x"))).status());
            // The state has no PayDay income buffer.
            assertEquals(Status.INVALID, test.call(() -> api(test).transfer(test.player("Alice"), owner(test, "Alice"),
                    EconomyApi.state(), 100, Timing.NEXT_PAYDAY, context("x"))).status());
            // Zero cents is refused as INVALID.
            assertEquals(Status.INVALID, transfer(test, "Alice", "Alice", "Bob", 0, context("x")).status());
            // A player object from an earlier login is no longer the connected actor.
            ServerPlayer stale = test.player("Alice");
            test.run("leave Alice");
            test.run("join Alice");
            // After leave and join, the new login has a new player object. The old object is
            // refused as the actor.
            assertEquals(Status.DENIED, test.call(() -> api(test).transfer(stale, owner(test, "Alice"), owner(test, "Bob"), 100,
                    Timing.IMMEDIATE, context("x"))).status());
            // Called outside test.call, the lookup throws IllegalStateException.
            assertThrows(IllegalStateException.class, () -> KuronomyApi.economy(test.server()));
            // A context whose third value contains '|' is rejected at construction.
            assertThrows(IllegalArgumentException.class, () -> new EconomyApi.Context(UUID.randomUUID(),
                    ResourceLocation.parse("kuronomics-test:x"), "a|b"));
            // None of the refusals above changed a balance.
            assertEquals(10_000, test.balance("Alice").posted());
            assertEquals(0, test.balance("Bob").posted());
            // canAfford accepts exactly the posted 10_000 and refuses one cent more.
            assertTrue(test.call(() -> api(test).canAfford(owner(test, "Alice"), 10_000)));
            assertFalse(test.call(() -> api(test).canAfford(owner(test, "Alice"), 10_001)));
            assertFalse(test.call(() -> api(test).exists(EconomyApi.player(UUID.randomUUID()))));
            // A funds condition of zero throws at construction.
            assertThrows(IllegalArgumentException.class, () -> EconomicConditions.funds(0));
        }
    }

    @Test
    void holdsReserveThenCaptureOrRelease() {
        try (TestServer test = start()) {
            // Both contexts share a reason but have different random references, so they make two
            // separate holds.
            EconomyApi.Context first = context("deposit"), second = context("deposit");
            assertEquals(Status.SUCCESS, test.call(() -> api(test).reserve(test.player("Alice"), owner(test, "Alice"), 4_000, first)).status());
            EconomyApi.Balance held = test.balance("Alice");
            // Reserving leaves posted at 10_000 but cuts spendable to 10_000 - 4_000 = 6_000.
            assertEquals(List.of(10_000L, 6_000L, 4_000L), List.of(held.posted(), held.spendable(), held.reserved()));
            // The funds condition fails at 6_001 even though 10_000 is posted, because the hold
            // leaves only 6_000 spendable.
            assertFalse(test.call(() -> EconomicConditions.funds(6_001).test(test.player("Alice"))));
            // The hold is found by the context's reference, and it reads active until it is
            // captured or released.
            assertEquals(new EconomyApi.Hold(first.reference(), owner(test, "Alice"), 4_000, true),
                    test.call(() -> api(test).reservation(first.reference()).orElseThrow()));
            // Only the holder may move the hold.
            assertEquals(Status.DENIED, test.call(() -> api(test).capture(test.player("Bob"), first.reference(), owner(test, "Bob"),
                    Timing.IMMEDIATE, context("steal"))).status());
            // Capture pays the held 4_000 to Bob, so Alice's posted balance drops to 6_000 and the
            // hold turns inactive.
            assertEquals(Status.SUCCESS, test.call(() -> api(test).capture(test.player("Alice"), first.reference(), owner(test, "Bob"),
                    Timing.IMMEDIATE, context("capture"))).status());
            assertFalse(test.call(() -> api(test).reservation(first.reference()).orElseThrow().active()));
            assertEquals(4_000, test.balance("Bob").posted());

            assertEquals(Status.SUCCESS, test.call(() -> api(test).reserve(test.player("Alice"), owner(test, "Alice"), 1_000, second)).status());
            // Release moves no money: posted stays 6_000, and the 1_000 goes back from reserved to
            // spendable.
            assertEquals(Status.SUCCESS, test.call(() -> api(test).release(test.player("Alice"), second.reference(), context("release"))).status());
            EconomyApi.Balance released = test.balance("Alice");
            assertEquals(List.of(6_000L, 6_000L, 0L), List.of(released.posted(), released.spendable(), released.reserved()));
            // A random reference names no hold.
            assertEquals(Status.NOT_FOUND, test.call(() -> api(test).capture(test.player("Alice"), UUID.randomUUID(), owner(test, "Bob"),
                    Timing.IMMEDIATE, context("capture"))).status());
        }
    }

    @Test
    void bankPaymentsAndRewardsMoveTreasuryMoney() {
        try (TestServer test = start()) {
            test.run("Alice /bal statebank add 100");
            // Bob's posted balance: +3_000 payment, -1_000 debit and +500 treasury reward, which
            // gives 2_500.
            assertEquals(Status.SUCCESS, test.call(() -> api(test).bankPayment(test.player("Alice"), uuid(test, "Bob"), 3_000, context("grant"))).status());
            assertEquals(Status.SUCCESS, test.call(() -> api(test).bankDebit(test.player("Alice"), uuid(test, "Bob"), 1_000, context("fine"))).status());
            assertEquals(Status.SUCCESS, test.call(() -> EconomicReward.treasury(500).apply(test.player("Alice"), uuid(test, "Bob"), context("prize"))).status());
            // An account-funded reward paid at the next PayDay waits as pending income.
            assertEquals(Status.SUCCESS, test.call(() -> EconomicReward.funded(owner(test, "Alice"), 700, Timing.NEXT_PAYDAY)
                    .apply(test.player("Alice"), uuid(test, "Bob"), context("bonus"))).status());
            // Bob has no bank job.
            assertFalse(test.call(() -> api(test).bankPayment(test.player("Bob"), uuid(test, "Bob"), 1_000, context("self"))).successful());
            EconomyApi.Balance bob = test.balance("Bob");
            assertEquals(List.of(2_500L, 700L), List.of(bob.posted(), bob.pending()));
            // The state paid out 3_000 and 500 and took back 1_000, a net 2_500 off 10_000.
            assertEquals(10_000 - 2_500, test.call(() -> api(test).balance(EconomyApi.state()).orElseThrow().posted()));
            // Bob gets one message per treasury movement, in dollars (3_000 cents reads as +$30).
            // The funded reward adds no line.
            assertEquals(List.of("Bank payment: +$30 (by Alice).", "Bank debit: -$10 (by Alice).", "Bank payment: +$5 (by Alice)."),
                    test.messages("Bob"));
            // The state cannot fund an account-funded reward.
            assertThrows(IllegalArgumentException.class, () -> EconomicReward.funded(EconomicOwner.STATE, 100, Timing.IMMEDIATE));
            // The constructor refuses treasury funding combined with the state owner and
            // NEXT_PAYDAY timing.
            assertThrows(IllegalArgumentException.class, () -> new EconomicReward(EconomicReward.Funding.TREASURY, EconomicOwner.STATE, 100, Timing.NEXT_PAYDAY));
        }
    }

    @Test
    void listenersMustDeferTheirOwnMutations() {
        List<OperationResult> results = new CopyOnWriteArrayList<>();
        UUID trigger = UUID.randomUUID();
        // The listener acts only on the trigger reference. The refund's own event has a fresh
        // reference, so it does not set off another refund.
        Consumer<EconomyTransactionEvent> listener = event -> {
            if (!event.context().reference().equals(trigger)) return;
            var server = ServerLifecycleHooks.getCurrentServer();
            ServerPlayer bob = server.getPlayerList().getPlayerByName("Bob");
            // Bob refunds 1_000 from the event's recipient, himself, to its payer, Alice.
            Runnable refund = () -> results.add(KuronomyApi.economy(server).transfer(bob, event.recipient(), event.payer(), 1_000,
                    Timing.IMMEDIATE, context("refund")));
            // Run directly inside the listener, the refund is DENIED. The copy handed to
            // KuronomyApi.defer runs later and succeeds.
            refund.run();
            KuronomyApi.defer(server, refund);
        };
        NeoForge.EVENT_BUS.addListener(EconomyTransactionEvent.class, listener);
        try (TestServer test = start()) {
            transfer(test, "Alice", "Alice", "Bob", 2_000, new EconomyApi.Context(trigger, ResourceLocation.parse("kuronomics-test:pay"), "pay"));
            TestServer.awaitTrue(() -> results.size() == 2);
            assertEquals(List.of(Status.DENIED, Status.SUCCESS), results.stream().map(OperationResult::status).toList());
            // Alice ends at 10_000 - 2_000 + 1_000 = 9_000, and Bob at 2_000 - 1_000 = 1_000.
            assertEquals(9_000, test.balance("Alice").posted());
            assertEquals(1_000, test.balance("Bob").posted());
        } finally {
            NeoForge.EVENT_BUS.unregister(listener);
        }
    }

    /** A server with Alice (operator, $100) and Bob ($0). */
    private TestServer start() {
        TestServer test = TestServer.start(dir);
        test.run("join Alice op");
        test.run("join Bob");
        test.run("Alice /bal add Alice 100");
        return test;
    }

    /**
     * This helper is package-visible so CompanyApiTest can use it. Each call draws a new random
     * reference, so two contexts with the same reason never count as a replay.
     */
    static EconomyApi.Context context(String reason) {
        return new EconomyApi.Context(UUID.randomUUID(), ResourceLocation.fromNamespaceAndPath("kuronomics-test", reason), reason);
    }

    private static EconomyApi api(TestServer test) { return KuronomyApi.economy(test.server()); }

    private static UUID uuid(TestServer test, String name) { return test.player(name).getUUID(); }

    private static EconomicOwner owner(TestServer test, String name) { return EconomyApi.player(uuid(test, name)); }

    /**
     * Timing is always IMMEDIATE. Actor and payer are named separately so that the case of someone
     * spending another's account can be built.
     */
    private static OperationResult transfer(TestServer test, String actor, String payer, String recipient, long cents, EconomyApi.Context context) {
        return test.call(() -> api(test).transfer(test.player(actor), owner(test, payer), owner(test, recipient), cents, Timing.IMMEDIATE, context));
    }
}
