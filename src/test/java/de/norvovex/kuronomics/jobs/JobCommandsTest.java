/*
 * Tests the job commands on a test server whose jobs file is written before start, with Alice as
 * the only operator. Commands are sent either as a player, whose chat is read back with last or
 * messages, or through test.console, which returns the console's reply lines. A non-operator who
 * runs an operator command gets only the parse error ending in <--[HERE], and that is how refusals
 * are checked. Each test also checks the state that must survive a restart, a login or a reload:
 * slot counts, appointments made while offline, and the loaded job set.
 */
package de.norvovex.kuronomics.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.norvovex.kuronomics.TestServer;
import de.norvovex.kuronomics.economy.data.EconomyLedger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /setjob, /jobs list|quit|reload|appoint|fire|confirm and /workzone, on jobs written to config/economy/economy_jobs.toml. */
class JobCommandsTest {
    /**
     * guard has one slot, so a second holder is refused, while president and baker set no
     * job_slots and take any number of players.
     */
    static final String JOBS = """
            [[jobs]]
            id = "president"
            name = "President"
            mode = "STATIC"
            salary = 0

            [[jobs]]
            id = "guard"
            name = "Guard"
            mode = "STATIC"
            salary = 15
            job_slots = 1

            [[jobs]]
            id = "baker"
            name = "Baker"
            mode = "STATIC"
            salary = 5
            """;

    @TempDir
    Path dir;

    @Test
    void setjobFillsTheSlotsOfAJobAndTheJobStaysOverARestart() {
        try (TestServer test = start(JOBS)) {
            test.run("Bob /setjob Bob guard");
            // Bob is no operator, so the command stops at parsing.
            assertEquals("setjob Bob guard<--[HERE]", test.last("Bob"));
            assertEquals(List.of("Player occupation set to Guard."), test.console("/setjob Bob guard"));
            assertEquals("You are now working as Guard.", test.last("Bob"));
            assertEquals(List.of("No free slots for Guard"), test.console("/setjob Carol guard"));
            assertEquals(List.of("Unknown job 'cook'"), test.console("/setjob Carol cook"));
            test.run("Bob /jobs list");
            // The last three of Bob's messages are the list in file order, each line starting with
            // the id followed by " — ".
            assertEquals(List.of("president — President | Static | Next PayDay: $0 | Fixed: $0",
                    "guard — Guard | Static | Next PayDay: $15 | Fixed: $15", "baker — Baker | Static | Next PayDay: $5 | Fixed: $5"),
                    test.messages("Bob").subList(test.messages("Bob").size() - 3, test.messages("Bob").size()));
            test.restart();
            test.run("join Bob");
            test.run("join Carol");
            // After the restart Bob still holds the only guard slot.
            assertEquals(List.of("No free slots for Guard"), test.console("/setjob Carol guard"));
            test.run("Bob /jobs quit");
            assertEquals("You no longer have a job.", test.last("Bob"));
            test.run("Bob /jobs quit");
            assertEquals("You don't have a job to quit.", test.last("Bob"));
            // Bob's quitting freed the slot, so Carol now gets it.
            assertEquals(List.of("Player occupation set to Guard."), test.console("/setjob Carol guard"));
        }
    }

    @Test
    void unlimitedJobTakesPlayersAfterItsCountWentBelowZero() {
        try (TestServer test = start(JOBS)) {
            // Bob's account holds "baker" without the job counts having seen it (stored after they were built);
            // leaving the job then counts the baker slots down to -1.
            test.call(() -> {
                EconomyLedger ledger = EconomyLedger.get(test.server());
                UUID bob = test.player("Bob").getUUID();
                // The account change goes straight into the ledger under a fresh transaction id,
                // so no job count ever sees it.
                ledger.commitTransaction(UUID.randomUUID(), "test-baker", Map.of(bob, ledger.account(bob).job("baker")), List.of(), List.of(), Set.of());
                return null;
            });
            assertEquals(List.of("Player occupation set to Unemployed."), test.console("/setjob Bob unemployed"));
            // baker has no slot limit, so a count of -1 must not block it.
            assertEquals(List.of("Player occupation set to Baker."), test.console("/setjob Carol baker"));
            assertEquals("You are now working as Baker.", test.last("Carol"));
        }
    }

    @Test
    void presidentAppointsAndFiresWithAConfirmationAndAnOfflinePlayerIsToldOnLogin() {
        try (TestServer test = start(JOBS)) {
            test.run("Carol /jobs appoint Bob guard");
            assertEquals("Your job cannot appoint or dismiss people.", test.last("Carol"));
            // The console's replies are discarded; only Alice's new job matters.
            test.console("/setjob Alice president");
            // Even a president may not appoint someone to the presidency.
            test.run("Alice /jobs appoint Carol president");
            assertEquals("That position is outside your appointment authority.", test.last("Alice"));
            // Bob goes offline, so the appointment must reach him on his next login.
            test.run("leave Bob");
            test.run("Alice /jobs appoint Bob guard");
            // Reads the command behind the Confirm button in Alice's chat.
            String confirm = test.button("Alice", "Confirm");
            assertTrue(confirm.startsWith("/jobs confirm "), confirm);
            test.run("Alice " + confirm);
            assertEquals("Job updated.", test.last("Alice"));
            // A confirmation works once; running it a second time reports it as expired.
            test.run("Alice " + confirm);
            assertEquals("This appointment expired. Run the command again.", test.last("Alice"));
            test.run("join Bob");
            assertEquals("You are now working as Guard.", test.last("Bob"));
            test.run("Alice /jobs appoint Bob guard");
            // Appointing someone to the job they already hold is refused before any confirmation
            // is offered.
            assertEquals("That player already holds this job.", test.last("Alice"));
            test.run("Alice /jobs fire Bob");
            test.run("Alice " + test.button("Alice", "Confirm"));
            assertEquals("You no longer have a job.", test.last("Bob"));
        }
    }

    @Test
    void defaultJobsFileIsWrittenOnFirstStartAndReloadedAfterEdits() throws IOException {
        try (TestServer test = TestServer.start(dir)) {
            test.run("join Alice op");
            test.run("join Bob");
            // The default jobs file written on first start lists these ids in this order.
            assertEquals(List.of("president", "employment_officer", "central_bank_governor", "bank_chairman", "banker", "guard", "miner"), jobIds(test));
            Path file = dir.resolve("config/economy/economy_jobs.toml");
            // Appended at the end of the file, so baker appears last in the list.
            Files.writeString(file, Files.readString(file) + "\n[[jobs]]\nid = \"baker\"\nname = \"Baker\"\nmode = \"STATIC\"\nsalary = 5\n");
            test.run("Bob /jobs reload");
            assertEquals("jobs reload<--[HERE]", test.last("Bob"));
            test.run("Alice /jobs reload");
            assertEquals("Jobs reloaded successfully.", test.last("Alice"));
            assertEquals("baker", jobIds(test).getLast());
            // A broken file is refused as a whole; the jobs loaded before stay.
            Files.writeString(file, Files.readString(file) + "colour = \"red\"\n");
            test.run("Alice /jobs reload");
            assertEquals("Job 'baker': unknown argument colour", test.last("Alice"));
            assertEquals("baker", jobIds(test).getLast());
        }
    }

    @Test
    void workZoneIsMappedToARegionAndItsJobEarnsOnlyThereUntilItIsDeleted() {
        try (TestServer test = start(JOBS)) {
            // farm spans x from 1 to 3, y and z from -1 to 1, so (2,0,0) lies inside it and
            // (-2,0,0) outside.
            test.run("/rg define farm 1 -1 -1 3 1 1");
            test.run("Bob /workzone create field farm");
            assertEquals("workzone create field farm<--[HERE]", test.last("Bob"));
            assertEquals(List.of("WorkZone created."), test.console("/workzone create field farm"));
            assertEquals(List.of("field | minecraft:overworld | farm"), test.console("/workzone list"));
            assertEquals(List.of("field | minecraft:overworld | WorldGuard region: farm"), test.console("/workzone info field"));
            test.run("Alice /workzone info");
            assertEquals("You are not standing inside a WorkZone.", test.last("Alice"));
            // Jobs may name the zone once it exists.
            Jobs.write(dir, """
                    [[jobs]]
                    id = "miner"
                    name = "Miner"
                    mode = "TASK_BASED"
                    base_salary = 10
                    max_salary = 20
                    work_zones = ["field"]
                    [[jobs.tasks]]
                    id = "coal"
                    type = "break_block"
                    target = "minecraft:coal_ore"
                    gain = 2
                    """);
            test.run("Alice /jobs reload");
            test.console("/setjob Bob miner");
            assertTrue(test.breaks("Bob", new BlockPos(2, 0, 0)));
            // One coal break pays the task's gain of $2, and the next payday is the base of 10
            // plus 2, which gives $12.
            assertEquals("+$2 job pay (coal $2) | Next PayDay: $12", test.last("Bob"));
            // Outside the zone, where nothing is protected, the same work pays nothing.
            int told = test.messages("Bob").size();
            assertTrue(test.breaks("Bob", new BlockPos(-2, 0, 0)));
            assertEquals(told, test.messages("Bob").size());
            assertEquals(List.of("WorkZone deleted. Jobs requiring it cannot earn there until it is recreated."), test.console("/workzone delete field"));
            // The region still exists, but without the zone the job grants nothing there, so
            // WorldGuard denies the break.
            assertFalse(test.breaks("Bob", new BlockPos(2, 0, 0)));
            assertEquals("Hey! Sorry, but you can't break that block here.", test.last("Bob"));
        }
    }

    /** A server on these jobs; Alice (operator), Bob and Carol have joined. */
    private TestServer start(String jobs) {
        // Written before start, so the server loads these jobs at startup.
        Jobs.write(dir, jobs);
        TestServer test = TestServer.start(dir);
        for (String player : List.of("Alice op", "Bob", "Carol")) test.run("join " + player);
        return test;
    }

    /** The job ids /jobs list shows, in its order. */
    private static List<String> jobIds(TestServer test) {
        int before = test.messages("Alice").size();
        test.run("Alice /jobs list");
        // Each line's id is the text before " — "; a line without that separator would make
        // indexOf return -1 and substring throw.
        return test.messages("Alice").subList(before, test.messages("Alice").size()).stream().map(line -> line.substring(0, line.indexOf(" — "))).toList();
    }
}
