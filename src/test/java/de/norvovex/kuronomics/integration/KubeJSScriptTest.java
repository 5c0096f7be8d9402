/*
 * Checks the KubeJS bridge end to end. A script is written under the temporary game directory
 * before the server starts, so it is loaded at startup. A payment made through the test server's
 * commands then fires the script's transaction handler. The script's console.log can only be seen
 * as printed lines, so standard output is swapped for a capturing stream for the whole test and
 * restored in the finally block, even when the test fails.
 */
package de.norvovex.kuronomics.integration;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import de.norvovex.kuronomics.TestServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A server script's KuronomyEvents.transaction handler runs when /pay goes through, and its Kuronomy binding reads balances. */
class KubeJSScriptTest {
    @TempDir
    Path dir;

    @Test
    void transactionHandlerSeesPaymentAndBalance() throws Exception {
        Path scripts = Files.createDirectories(dir.resolve("kubejs/server_scripts"));
        // The console.log call sits on the script's fourth line, which is why the expected output
        // carries the prefix economy.js#4; moving that call changes the prefix the loop and the
        // assertion look for.
        Files.writeString(scripts.resolve("economy.js"), """
                KuronomyEvents.transaction(event => {
                  const tx = event.data
                  const balance = Kuronomy.playerBalance(String(tx.recipient().id()))
                  console.log(`paid ${tx.cents()} cents; recipient has ${balance.postedCents}`)
                })
                """);
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream console = System.out;
        // Only println(String) is captured: each such line is echoed to the real console and
        // appended to the buffer, while every other print call goes to the null stream.
        System.setOut(new PrintStream(OutputStream.nullOutputStream(), true, StandardCharsets.UTF_8) {
            @Override public void println(String line) { console.println(line); synchronized (printed) { printed.writeBytes((line + "\n").getBytes(StandardCharsets.UTF_8)); } }
        });
        try (TestServer test = TestServer.start(dir)) {
            test.run("join Alice op");
            test.run("join Bob");
            test.run("Alice /bal add Alice 100");
            test.run("Alice /pay Bob 25");
            // The handler runs once the payment is durable, which may be after Bob is told; wait for its line.
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
            String text;
            while (true) {
                // Locks on the same buffer as the writer, since server threads may print while the
                // test thread reads.
                synchronized (printed) { text = printed.toString(StandardCharsets.UTF_8); }
                // Stops polling at the first payment line or after ten seconds; a timeout still
                // reaches the assertion, which then reports everything printed so far.
                if (text.contains("economy.js#4: paid") || System.nanoTime() > deadline) break;
                LockSupport.parkNanos(10_000_000);
            }
            // /pay 25 is in whole units, so the handler sees 2500 cents, and Bob, who had nothing
            // before, then holds the same 2500 as his posted balance.
            assertTrue(text.contains("economy.js#4: paid 2500 cents; recipient has 2500"), text);
        } finally {
            System.setOut(console);
        }
    }
}
