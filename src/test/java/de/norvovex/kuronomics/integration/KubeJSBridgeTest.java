/*
 * Loads a server script that registers KuronomyEvents handlers and calls the Kuronomy binding,
 * then drives a TestServer through actions that fire each handler. System.out is swapped for a
 * stream that collects only bridge.js's console lines, and waitFor holds the test until an
 * expected line shows up, since handlers run once a change is stored. The script does most of its
 * binding work in the transaction handler for the $10 payment, with the same tip tried both inside
 * the handler and inside Kuronomy.defer. A second script that fails is placed beside it to check
 * that the failure does not stop bridge.js. The printed lines are compared in order at the end.
 */
package de.norvovex.kuronomics.integration;

import static de.norvovex.kuronomics.TestServer.offline;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import de.norvovex.kuronomics.TestServer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A server script using the Kuronomy binding beyond balances (operations, holds, bank payments, company and job
 * queries, deferral) and the KuronomyEvents handlers other than transaction; a script failing beside it is skipped.
 */
class KubeJSBridgeTest {
    /**
     * The eight placeholders are filled in order: Alice, Bob, the hold id, then one reference each
     * for the inner tip, the deferred tip, the bad transfer, the capture and the bank payment.
     * Only the 1000-cent transaction, the $10 /pay, runs the body; the tip inside the handler is
     * expected to be DENIED while the same tip run through Kuronomy.defer succeeds.
     */
    private static final String SCRIPT = """
            const ALICE = '%s', BOB = '%s', HOLD = '%s'
            KuronomyEvents.companyChanged(event => console.log(`company ${event.data.after().name()}`))
            KuronomyEvents.jobChanged(event => console.log(`job ${event.data.before()} -> ${event.data.after()}`))
            KuronomyEvents.contractChanged(event => console.log(`contract ${event.data.change()}`))
            KuronomyEvents.playerPayday(event => console.log(`payday ${event.data.player() == BOB}`))
            KuronomyEvents.companyPayday(event => console.log(`company payday ${event.data.debug()}`))
            KuronomyEvents.propertyChanged(event => console.log(`property ${event.data.property()} ${event.data.before().type()} -> ${event.data.after().type()}`))
            KuronomyEvents.jobTaskCompleted(event => console.log(`task ${event.data.type()} ${event.data.rewards().get(0).cents()}`))
            KuronomyEvents.transaction(event => {
              if (event.data.cents() != 1000) return
              const alice = event.server.playerList.getPlayerByName('Alice')
              const tip = reference => Kuronomy.transfer(alice, Kuronomy.player(ALICE), Kuronomy.player(BOB), '100', false, reference, 'kuronomics:tip').status()
              console.log(`inside ${tip('%s')}`)
              Kuronomy.defer(() => {
                console.log(`deferred ${tip('%s')}`)
                console.log(`bad ${Kuronomy.transfer(alice, Kuronomy.player(ALICE), Kuronomy.player(BOB), 'ten', false, '%s', 'kuronomics:tip').status()}`)
                console.log(`hold ${Kuronomy.reserve(alice, Kuronomy.player(ALICE), '500', HOLD, 'kuronomics:hold').status()} ${Kuronomy.reservation(HOLD).amount()}`)
                console.log(`capture ${Kuronomy.capture(alice, HOLD, Kuronomy.player(BOB), true, '%s', 'kuronomics:hold').status()}`)
                console.log(`bank ${Kuronomy.bankPayment(alice, BOB, '300', '%s').status()}`)
                const acme = String(Kuronomy.companyByName('Acme').id())
                console.log(`acme ${Kuronomy.companyRank(ALICE, acme)} ${Kuronomy.companyPermission(BOB, acme, 'FINANCE')} ${Kuronomy.companyBalance(acme).exists}`)
                const bob = Kuronomy.playerBalance(BOB)
                console.log(`bob ${Kuronomy.job(BOB).job().id()} ${Kuronomy.canStartJob(BOB, 'miner')} ${bob.postedCents} ${bob.pendingCents} ${Kuronomy.hasFunds(Kuronomy.player(BOB), '1401')}`)
              })
            })
            """;

    @TempDir
    Path dir;

    @Test
    void scriptHandlersAndBindingOperations() throws Exception {
        UUID alice = offline("Alice"), bob = offline("Bob");
        Path scripts = Files.createDirectories(dir.resolve("kubejs/server_scripts"));
        // Two known UUIDs and six random ones, so no two operations share a reference.
        Files.writeString(scripts.resolve("bridge.js"), SCRIPT.formatted(alice, bob, UUID.randomUUID(), UUID.randomUUID(),
                UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID()));
        // A script whose Java call fails with an error (a stack overflow) is skipped; bridge.js after it still runs.
        Files.writeString(scripts.resolve("a_broken.js"), "java.util.regex.Pattern.compile('(a|b)*').matcher('ab'.repeat(1000000)).matches()");
        // A CopyOnWriteArrayList, because lines may be added from the server's threads while the
        // test thread reads the list.
        List<String> printed = new CopyOnWriteArrayList<>();
        PrintStream console = System.out;
        // Only println(String) is overridden, so other writes go to the null stream; each line
        // still reaches the real console, and for bridge.js lines the text after the first ": " is
        // kept.
        System.setOut(new PrintStream(OutputStream.nullOutputStream(), true, StandardCharsets.UTF_8) {
            @Override public void println(String line) {
                console.println(line);
                if (line.startsWith("bridge.js#")) printed.add(line.substring(line.indexOf(": ") + 2));
            }
        });
        try (TestServer test = TestServer.start(dir)) {
            test.run("join Alice op");
            test.run("join Bob");
            test.run("Alice /bal add Alice 20000");
            // The state bank gets $100 to fund the script's bank payment to Bob.
            test.run("Alice /bal statebank add 100");
            test.run("Alice /company found Acme confirm");
            waitFor(printed, "company Acme");
            test.run("Alice /setjob Bob guard");
            waitFor(printed, "job unemployed -> guard");
            // The contract's handler runs once the ledger is next stored, here by the payment.
            test.run("Alice /contract create Bob 5 Allowance");
            test.run("Alice /pay Bob 10");
            // Bob's 1400 posted cents match the $10 payment (1000) plus the deferred tip (100) and
            // the bank payment (300), with the captured 500 pending; so hasFunds for 1401 is
            // false, and canStartJob for miner is false while he is a guard.
            waitFor(printed, "bob guard false 1400 500 false");
            test.run("Alice /payday now Bob");
            waitFor(printed, "payday true");
            test.run("Alice /companyadmin dopayday confirm");
            waitFor(printed, "company payday true");
            test.run("Alice /setjob Alice miner");
            waitFor(printed, "job unemployed -> miner");
            // Flag 3 updates both neighbours and clients; the coal ore gives Alice, now a miner, a
            // block whose break completes a task worth 200 cents.
            test.call(() -> test.server().overworld().setBlock(new BlockPos(2, 0, 2), Blocks.COAL_ORE.defaultBlockState(), 3));
            test.run("break Alice 2 0 2");
            waitFor(printed, "task kuronomics:break_block 200");
            // The company buys the estate Alice stands on.
            test.run("/rg define plot -5 -5 -5 5 5 5");
            // The price applies to the region Alice stands in, and the company pays it from the
            // $200 deposited next.
            test.run("Alice /estate setprice 100");
            test.run("Alice /company deposit 200");
            test.run("Alice /company estate buy confirm");
            waitFor(printed, "property minecraft:overworld|plot STATE -> COMPANY");
            // The order is the order in which the handlers printed; everything from inside to bob
            // comes from the single transaction handler run.
            assertEquals(List.of("company Acme", "job unemployed -> guard", "contract CREATED",
                    "inside DENIED", "deferred SUCCESS", "bad INVALID", "hold SUCCESS 500", "capture SUCCESS", "bank SUCCESS",
                    "acme CEO false true", "bob guard false 1400 500 false", "payday true",
                    "company payday true", "job unemployed -> miner", "task kuronomics:break_block 200",
                    "property minecraft:overworld|plot STATE -> COMPANY"), printed);
        } finally {
            // System.out is restored even when the server or an assertion fails.
            System.setOut(console);
        }
    }

    /** Waits up to ten seconds for the script to print that line (handlers run once the change is stored). */
    private static void waitFor(List<String> printed, String line) {
        // This polls every 10 ms for up to ten seconds and does not fail on timeout, leaving the
        // final assertEquals to show what was printed.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!printed.contains(line) && System.nanoTime() < deadline) LockSupport.parkNanos(10_000_000);
    }
}
