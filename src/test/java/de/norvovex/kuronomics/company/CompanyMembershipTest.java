/*
 * Drives a running test server through chat-style commands to check company membership. Commands
 * are sent as "<player> <command>" and each player's last message is compared with exact text.
 * Buttons are read from a player's last message and replayed, either by that player or by someone
 * else, so the tests show who may use a confirmation and when it expires. Several tests restart
 * the server on the same directory to check what is kept and what is dropped. One test edits the
 * saved NBT file between two starts to check the start-up repair of double employments.
 */
package de.norvovex.kuronomics.company;

import static de.norvovex.kuronomics.company.Companies.DENIED;
import static de.norvovex.kuronomics.company.Companies.acme;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.norvovex.kuronomics.TestServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * /company: founding, hiring, ranks, salaries, leaving, the CEO handover, the views, the confirmations they rest on,
 * the company config, and the start-up repair of double employments in older saved data.
 */
class CompanyMembershipTest {
    /**
     * The exact refusal a rank gets when it targets an equal or higher rank, or the CEO rank;
     * several tests compare against it.
     */
    private static final String BELOW = "You can only manage people below your rank. Use /company ceo to change the CEO.";

    /**
     * JUnit gives each test a fresh directory, so every server starts with no config and no saved
     * data; within one test, restart() keeps using this directory.
     */
    @TempDir
    Path dir;

    @Test
    void foundingThroughItsButtonChargesTheFeeAndTheCompanyIsKept() throws IOException {
        // The server is closed by try-with-resources, so the world is saved before the next start
        // in the same directory.
        try (TestServer test = TestServer.start(dir)) {
            test.run("join Alice op");
            test.run("/bal add Alice 12000");
            // The extra spaces around and inside the name are folded: the prompt names "Acme
            // Corp", and the info lookup below finds it again.
            test.run("Alice /company found  Acme   Corp ");
            assertTrue(test.last("Alice").contains("Found Acme Corp for $10.000?"), test.last("Alice"));
            String accept = test.button("Alice", "Found and Pay");
            test.run("Alice " + accept);
            assertEquals("Founded Acme Corp.", test.last("Alice"));
            // 12000 added minus the default founding cost of 10000 leaves $2.000.
            assertEquals(List.of("The balance of Alice is $2.000"), test.console("/bal show Alice"));
            // The offer is used up.
            test.run("Alice " + accept);
            // Replaying the same button after it was accepted is refused, so one offer can charge
            // only once.
            assertEquals("This founding offer has expired. Run /company found again.", test.last("Alice"));
            test.restart();
            test.run("join Alice op");
            // The quoted lower-case name finds "Acme Corp", and the company survived the restart
            // with Alice still as its only member.
            assertTrue(info(test, "Alice", "\"acme corp\"").contains("CEO: Alice\nStatus: Open\nEmployees: 1"), test.last("Alice"));
            test.run("Alice /company history");
            assertTrue(test.last("Alice").contains("Found · Alice\nAlice → Bank $10.000"), test.last("Alice"));
            // Without a company config the defaults are written (TestServer's differ only in the payday time).
            Path config = dir.resolve("config/economy/economy_companies.toml");
            // Deleting the file and reloading makes the server write the default text again, which
            // must match CompanyConfig.DEFAULTS exactly.
            Files.delete(config);
            test.run("Alice /companyadmin reload");
            assertEquals(CompanyConfig.DEFAULTS, Files.readString(config));
        }
    }

    /**
     * Each refusal below leaves Bob without a company, so the next check still starts from a
     * player who is free to found one.
     */
    @Test
    void foundingRefusesBadNamesTakenNamesPoorFoundersAndEmployees() {
        try (TestServer test = TestServer.start(dir)) {
            for (String name : List.of("Alice", "Bob", "Carol")) test.run("join " + name);
            test.found("Alice", "Acme");
            // A one-character name fails the 2–48 length rule before any money is checked.
            test.run("Bob /company found A confirm");
            assertEquals("Company names must contain 2–48 printable characters", test.last("Bob"));
            // A word after the name other than "confirm" shows the usage line instead of founding
            // a company named "Big Co now".
            test.run("Bob /company found \"Big Co\" now");
            assertEquals("Use /company found \"Company name\" [confirm].", test.last("Bob"));
            // "ACME" collides with "Acme", so the name check ignores case.
            test.run("Bob /company found ACME confirm");
            assertEquals("That company name is taken.", test.last("Bob"));
            // Bob has no money yet, so the direct confirm is refused for the fee.
            test.run("Bob /company found Bobco confirm");
            assertEquals("You need more money to start this company.", test.last("Bob"));
            // Only the newest offer of a player counts.
            test.run("/bal add Bob 10000");
            test.run("Bob /company found Bobco");
            String first = test.button("Bob", "Found and Pay");
            test.run("Bob /company found Bobco Two");
            test.run("Bob " + first);
            assertEquals("This founding offer has expired. Run /company found again.", test.last("Bob"));
            test.hire("Alice", "Bob");
            // The newest offer is still live, but it is checked again on acceptance, and Bob is
            // now an employee.
            test.run("Bob " + test.button("Bob", "Found and Pay"));
            assertEquals("Leave your current company job before founding a company.", test.last("Bob"));
            // A CEO may found another company, and then names the company each command is for.
            test.found("Alice", "\"Beta Works\"");
            assertEquals("Founded Beta Works.", test.last("Alice"));
            test.run("Alice /company balance");
            assertEquals("Choose a company with /company for <name> <command>.", test.last("Alice"));
            test.run("Alice /company for \"Beta Works\" balance");
            assertTrue(test.last("Alice").startsWith("--- Company Insight · Beta Works ---"), test.last("Alice"));
            // "for" names a company but grants nothing, so a non-member is still refused.
            test.run("Carol /company for Acme balance");
            assertEquals(DENIED, test.last("Carol"));
        }
    }

    @Test
    void anInviteButtonHiresThePlayerAsEmployee() {
        // The CEO sends the invite and Bob clicks its button himself, unlike the one-step
        // TestServer.hire used elsewhere.
        try (TestServer test = acme(dir)) {
            test.run("Alice /company hire Bob");
            assertEquals("Job invite sent to Bob.", test.last("Alice"));
            assertTrue(test.last("Bob").startsWith("--- Job Invite · Acme ---\nAlice invited you to join as an Employee."), test.last("Bob"));
            test.run("Bob " + test.button("Bob", "Join Company"));
            assertEquals("--- Welcome to Acme ---\nYou now work at Acme!\n--------------------------------", test.last("Bob"));
            // The team list shows both members with rank and salary, so Bob's membership came from
            // the button.
            assertTrue(info(test, "Bob", "Acme").contains("Employees: 2\n\nTeam\nAlice · CEO · $0 / company payday\nBob · Employee · $0 / company payday"),
                    test.last("Bob"));
        }
    }

    @Test
    void hiringNeedsAKnownOnlineFreePlayerAndAStaffRank() {
        try (TestServer test = TestServer.start(dir)) {
            // Five players are needed: one unknown name is added, and Erin leaves to test the
            // offline case.
            for (String name : List.of("Alice", "Bob", "Carol", "Dave", "Erin")) test.run("join " + name);
            test.found("Alice", "Acme");
            test.found("Carol", "Beta");
            test.run("Alice /company hire Nobody");
            assertEquals("Can't find that player. They need to have joined this server.", test.last("Alice"));
            test.run("leave Erin");
            test.run("Alice /company hire Erin");
            assertEquals("That player is offline.", test.last("Alice"));
            // Carol is the CEO of Beta, and leading a company counts as being taken.
            test.run("Alice /company hire Carol");
            assertEquals("That player already works for or leads a company.", test.last("Alice"));
            test.run("Alice /company hire Bob");
            String invite = test.button("Bob", "Join Company");
            // The invite is addressed to Bob, so Dave replaying its button gets the expired
            // message, not a job.
            test.run("Dave " + invite);
            assertEquals("This job invite has expired. Ask for a new one.", test.last("Dave"));
            test.run("Bob " + invite);
            // Bob is now an employee, and employees may not hire.
            test.run("Bob /company hire Dave");
            assertEquals(DENIED, test.last("Bob"));
            // An invite is checked again when accepted: Dave took another job meanwhile.
            test.run("Alice /company hire Dave");
            invite = test.button("Dave", "Join Company");
            test.hire("Carol", "Dave");
            // Carol hired Dave after Alice's invite was sent, so accepting it is refused.
            test.run("Dave " + invite);
            assertEquals("That player already works for or leads a company.", test.last("Dave"));
        }
    }

    @Test
    void promotingAndDemotingChangeTheRankDirectorAfterConfirming() {
        try (TestServer test = acme(dir)) {
            test.hire("Alice", "Bob");
            // Up to manager the rank changes at once; director needs the confirm button first.
            test.run("Alice /company promote Bob manager");
            assertEquals("Bob is now a Manager.", test.last("Alice"));
            test.run("Alice /company promote Bob director");
            assertTrue(test.last("Alice").contains("Make Bob a Director?"), test.last("Alice"));
            test.run("Alice " + test.button("Alice", "Confirm"));
            assertEquals("Rank updated.", test.last("Alice"));
            assertTrue(info(test, "Alice", "Acme").contains("Bob · Director"), test.last("Alice"));
            // Demoting goes one step down, from Director to Manager.
            test.run("Alice /company demote Bob");
            assertEquals("Rank lowered.", test.last("Alice"));
            assertTrue(info(test, "Alice", "Acme").contains("Bob · Manager"), test.last("Alice"));
        }
    }

    @Test
    void ranksCanOnlyBeManagedBelowTheCallersOwn() {
        // In team(), Alice is CEO and Bob and Carol are employees.
        try (TestServer test = team()) {
            test.run("Alice /company promote Bob boss");
            assertEquals("Choose Employee, Manager or Director.", test.last("Alice"));
            // Even the CEO cannot promote anyone to CEO; that only happens through the handover.
            test.run("Alice /company promote Bob ceo");
            assertEquals(BELOW, test.last("Alice"));
            test.run("Alice /company promote Bob employee");
            assertEquals("Choose a higher rank. Use demote to lower it.", test.last("Alice"));
            // Bob is still an employee here, the lowest rank, so there is nothing to demote.
            test.run("Alice /company demote Bob");
            assertEquals("That rank can't be demoted. Use /company ceo to change the CEO.", test.last("Alice"));
            test.run("Alice /company promote Bob manager");
            // A manager may not promote, even to a rank below his own.
            test.run("Bob /company promote Carol manager");
            assertEquals(DENIED, test.last("Bob"));
            test.run("Alice /company promote Bob director confirm");
            // As a director, Bob may not raise Carol to his own rank.
            test.run("Bob /company promote Carol director");
            assertEquals(BELOW, test.last("Bob"));
            test.run("Bob /company demote Alice");
            assertEquals("That rank can't be demoted. Use /company ceo to change the CEO.", test.last("Bob"));
            // A director may raise an employee to manager, a rank below his own.
            test.run("Bob /company promote Carol manager");
            assertEquals("Carol is now a Manager.", test.last("Bob"));
        }
    }

    @Test
    void kickingAndLeavingEndTheMembership() {
        try (TestServer test = team()) {
            // The trailing "confirm" skips the button; leaving below goes through the button
            // instead.
            test.run("Alice /company kick Bob confirm");
            assertEquals("Bob no longer works here.", test.last("Alice"));
            test.run("Carol /company leave");
            assertTrue(test.last("Carol").contains("Leave Acme?"), test.last("Carol"));
            test.run("Carol " + test.button("Carol", "Confirm"));
            assertEquals("You left Acme.", test.last("Carol"));
            assertTrue(info(test, "Alice", "Acme").contains("Employees: 1"), test.last("Alice"));
            // With no company left, Bob gets the "choose a company" prompt, the same one a CEO of
            // two companies gets.
            test.run("Bob /company balance");
            assertEquals("Choose a company with /company for <name> <command>.", test.last("Bob"));
        }
    }

    @Test
    void kickingFollowsRanksAndTheCeoCannotLeave() {
        try (TestServer test = TestServer.start(dir)) {
            for (String name : List.of("Alice", "Bob", "Carol", "Dave")) test.run("join " + name);
            test.found("Alice", "Acme");
            for (String name : List.of("Bob", "Carol", "Dave")) test.hire("Alice", name);
            // A CEO cannot leave, so a company is never left without a CEO.
            test.run("Alice /company leave");
            assertEquals("Choose a new CEO or close the company before leaving.", test.last("Alice"));
            test.run("Bob /company kick Carol");
            assertEquals(DENIED, test.last("Bob"));
            test.run("Alice /company promote Bob manager");
            test.run("Alice /company promote Carol manager");
            // Managers may not kick other managers, only lower ranks.
            test.run("Bob /company kick Carol");
            assertEquals(DENIED, test.last("Bob"));
            // A manager may remove an employee.
            test.run("Bob /company kick Dave confirm");
            assertEquals("Dave no longer works here.", test.last("Bob"));
            // Dave is already gone, so a second kick is refused as a non-member.
            test.run("Alice /company kick Dave");
            assertEquals("That player doesn't work here.", test.last("Alice"));
        }
    }

    @Test
    void aSalaryIsSetAfterConfirmingByFinanceOrAManagerForEmployees() {
        try (TestServer test = team()) {
            // Without "confirm" the salary only shows a prompt; it is set once the button is
            // clicked.
            test.run("Alice /company salary Bob 25");
            assertTrue(test.last("Alice").contains("Set Bob's salary to $25 per company payday?"), test.last("Alice"));
            test.run("Alice " + test.button("Alice", "Confirm"));
            assertEquals("Salary set to $25.", test.last("Alice"));
            assertTrue(info(test, "Alice", "Acme").contains("Bob · Employee · $25 / company payday"), test.last("Alice"));
            // Negative salaries are refused; $0 is allowed.
            test.run("Alice /company salary Bob -1 confirm");
            assertEquals("Choose an employee and a salary of $0 or more.", test.last("Alice"));
            test.run("Carol /company salary Bob 30 confirm");
            assertEquals(DENIED, test.last("Carol"));
            test.run("Alice /company promote Carol manager");
            test.run("Carol /company salary Bob 30 confirm");
            assertEquals("Salary set to $30.", test.last("Carol"));
            // A manager may not set his own salary.
            test.run("Carol /company salary Carol 99 confirm");
            assertEquals(DENIED, test.last("Carol"));
        }
    }

    @Test
    void theCeoHandsOverThroughAnOfferTheTargetAccepts() {
        try (TestServer test = acme(dir)) {
            test.hire("Alice", "Bob");
            // "confirm" only skips the sender's prompt; the change waits until Bob accepts the
            // offer.
            test.run("Alice /company ceo Bob confirm");
            assertEquals("CEO offer sent.", test.last("Alice"));
            assertTrue(test.last("Bob").startsWith("--- Become CEO · Acme ---\nAlice wants you to lead the company."), test.last("Bob"));
            test.run("Bob " + test.button("Bob", "Become CEO"));
            assertEquals("You're now CEO of Acme!", test.last("Bob"));
            assertTrue(info(test, "Bob", "Acme").contains("CEO: Bob"), test.last("Bob"));
            // After the handover the old CEO stays in the company as a Director.
            assertTrue(test.last("Bob").contains("Bob · CEO · $0 / company payday\nAlice · Director"), test.last("Bob"));
        }
    }

    @Test
    void aHandoverNeedsAnOnlineMemberADebtFreeCompanyAndNoChangesMeanwhile() {
        try (TestServer test = TestServer.start(dir)) {
            for (String name : List.of("Alice", "Bob", "Carol", "Dave")) test.run("join " + name);
            test.found("Alice", "Acme");
            test.hire("Alice", "Bob");
            test.hire("Alice", "Carol");
            // Dave has joined the server but is not a member of Acme.
            test.run("Alice /company ceo Dave");
            assertEquals("Choose another company member.", test.last("Alice"));
            // Carol remains a member but is offline, which is refused separately.
            test.run("leave Carol");
            test.run("Alice /company ceo Carol");
            assertEquals("That player is offline.", test.last("Alice"));
            test.run("Bob /company ceo Alice");
            assertEquals(DENIED, test.last("Bob"));
            test.run("Alice /company ceo Bob confirm");
            // The offer is taken before the salary change, to show that any change to the company
            // voids it.
            String offer = test.button("Bob", "Become CEO");
            test.run("Alice /company salary Bob 5 confirm");
            test.run("Bob " + offer);
            assertEquals("The company changed. Ask for a new CEO offer.", test.last("Bob"));
            // A company in debt keeps its CEO.
            test.run("Alice /company pay state 10 confirm");
            // Acme had $0, so paying 10 to the state puts it $10 in debt, and the handover is
            // refused until that is paid.
            test.run("Alice /company ceo Bob");
            assertEquals("Pay off the company's debt first.", test.last("Alice"));
            // A CEO who leads another company leaves this one on handing it over.
            test.run("/companyadmin grant Acme 10");
            // The grant of 10 clears the debt, and Alice then founds a second company.
            test.found("Alice", "Beta");
            test.run("Alice /company for Acme ceo Bob");
            // Only the prompt mentions that Alice will leave; the change happens once Bob accepts.
            assertTrue(test.last("Alice").contains("You'll leave this company because you still lead another one."), test.last("Alice"));
            test.run("Alice /company for Acme ceo Bob confirm");
            test.run("Bob " + test.button("Bob", "Become CEO"));
            // Two employees remain, Bob and Carol, so Alice left Acme on the handover.
            assertTrue(info(test, "Bob", "Acme").contains("CEO: Bob\nStatus: Open\nEmployees: 2"), test.last("Bob"));
            test.run("Alice /company balance");
            // Alice now leads only Beta, so plain commands go to Beta without "for".
            assertTrue(test.last("Alice").startsWith("--- Company Insight · Beta ---"), test.last("Alice"));
        }
    }

    @Test
    void aConfirmationIsTheRequestersOnlyUntilTheCompanyChangesOrTheServerStops() {
        // Alice is CEO; Bob and Carol are employees.
        try (TestServer test = team()) {
            test.run("Alice /company kick Bob");
            String kick = test.button("Alice", "Confirm");
            // Another player cannot use the requester's button, even one who might otherwise be
            // allowed.
            test.run("Carol " + kick);
            assertEquals("This confirmation has expired. Run the command again.", test.last("Carol"));
            // A new request of the same player replaces it.
            test.run("Alice /company salary Carol 5");
            // Alice's salary request replaced her kick request, so the older button now fails.
            test.run("Alice " + kick);
            assertEquals("This confirmation has expired. Run the command again.", test.last("Alice"));
            String salary = test.button("Alice", "Confirm");
            test.run("Alice /company promote Bob manager");
            test.run("Alice " + salary);
            // The promotion changed the company after the salary prompt, so that prompt is refused
            // as stale.
            assertEquals("The company changed. Run the command again.", test.last("Alice"));
            test.run("Alice /company kick Bob");
            kick = test.button("Alice", "Confirm");
            // Confirmations are not saved, so after the restart the kick is gone and all three
            // members remain.
            test.restart();
            test.run("join Alice");
            test.run("Alice " + kick);
            assertEquals("This confirmation has expired. Run the command again.", test.last("Alice"));
            assertTrue(info(test, "Alice", "Acme").contains("Employees: 3"), test.last("Alice"));
        }
    }

    @Test
    void theViewsShowWhatTheRankMaySee() {
        try (TestServer test = TestServer.start(dir)) {
            for (String name : List.of("Alice", "Bob", "Carol")) test.run("join " + name);
            test.found("Alice", "Acme");
            test.hire("Alice", "Bob");
            test.run("/bal add Bob 40");
            // Bob gives Acme 40 from his own balance, which the insight view then shows as
            // available capital.
            test.run("Bob /company deposit 40");
            test.run("Bob /company balance");
            // The credit left is $10.000 with no debt, so the default debt limit is 10000.
            assertEquals("--- Company Insight · Acme ---\nAvailable Capital: $40\nOpen Payments: $0\nReserved Balance: $0\nAccount Balance: $40\n"
                    + "Credit Left: $10.000\n--------------------------------", test.last("Bob"));
            // An employee may see the balance but not the history, the last payday or the contract
            // list.
            for (String view : List.of("history", "lastpayday", "contract list")) {
                test.run("Bob /company " + view);
                assertEquals(DENIED, test.last("Bob"));
            }
            test.run("Alice /company lastpayday");
            assertEquals("This company hasn't had a payday yet.", test.last("Alice"));
            test.run("Alice /company estate list");
            assertEquals("--- Properties · Acme ---\nNo properties yet.\n--------------------------------", test.last("Alice"));
            // Anyone may look a company up by name.
            assertTrue(info(test, "Carol", "Acme").contains("Daily Salaries: $0\nDaily Contracts: $0\n\nProperties: None\nActive Contracts: 0\nLast Payday: None yet"),
                    test.last("Carol"));
            // An unknown name gets its own message rather than a refusal.
            test.run("Carol /company info Nope");
            assertEquals("No company has that name.", test.last("Carol"));
        }
    }

    @Test
    void theCompanyConfigSetsCostAndExpiryAndReloadKeepsTheOldOneWhenInvalid() throws Exception {
        // The file is written before the server starts, so the first load already uses the changed
        // values.
        Path file = dir.resolve("config/economy/economy_companies.toml");
        Files.createDirectories(file.getParent());
        // The founding cost is lowered to 50 and the confirmation time to 5 seconds.
        Files.writeString(file, TestServer.COMPANIES.replace("foundingCost = 10000", "foundingCost = 50").replace("confirmationSeconds = 60", "confirmationSeconds = 5"));
        try (TestServer test = TestServer.start(dir)) {
            test.run("join Alice op");
            test.run("/bal add Alice 500");
            test.run("Alice /company found Acme");
            assertTrue(test.last("Alice").contains("Found Acme for $50?"), test.last("Alice"));
            assertTrue(test.last("Alice").contains("Expires in 5 seconds."), test.last("Alice"));
            String accept = test.button("Alice", "Found and Pay");
            // Waiting 5.1 seconds goes past the 5-second expiry, so the button below is refused.
            Thread.sleep(5_100);
            test.run("Alice " + accept);
            assertEquals("This founding offer has expired. Run /company found again.", test.last("Alice"));
            Files.writeString(file, TestServer.COMPANIES.replace("foundingCost = 10000", "foundingCost = 75"));
            test.run("Alice /companyadmin reload");
            assertEquals("Company settings reloaded.", test.last("Alice"));
            test.run("Alice /company found Acme");
            assertTrue(test.last("Alice").contains("Found Acme for $75?"), test.last("Alice"));
            // A confirmationSeconds of 1 is refused on reload, and the $75 cost stays in force.
            Files.writeString(file, TestServer.COMPANIES.replace("confirmationSeconds = 60", "confirmationSeconds = 1"));
            test.run("Alice /companyadmin reload");
            assertTrue(test.last("Alice").startsWith("Cannot load "), test.last("Alice"));
            // 500 minus the kept cost of 75 gives $425, not a charge of the 10000 in the new file.
            test.run("Alice /company found Acme confirm");
            assertEquals(List.of("The balance of Alice is $425"), test.console("/bal show Alice"));
            test.run("join Bob");
            // Bob joined without op, so the admin command is not even known to him.
            test.run("Bob /companyadmin reload");
            assertTrue(test.messages("Bob").contains("Unknown or incomplete command, see below for error"), test.last("Bob"));
        }
    }

    @Test
    void aPlayerEmployedByTwoCompaniesInOlderDataKeepsOnlyTheOldestJobAtStart() throws IOException {
        // The first server is closed before the file is edited, so its save cannot overwrite the
        // change.
        try (TestServer test = TestServer.start(dir)) {
            for (String name : List.of("Alice", "Bob", "Carol")) test.run("join " + name);
            test.found("Alice", "Acme");
            test.found("Carol", "Beta");
            test.hire("Alice", "Bob");
        }
        // Saved data of an older version could employ a player twice: Bob works for Beta as well.
        Path file = dir.resolve("world/data/kuronomics_economy.dat");
        // The file is read with an unlimited size budget, and root → data → companies → companies
        // holds one compound per company.
        CompoundTag root = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
        ListTag companies = root.getCompound("data").getCompound("companies").getList("companies", Tag.TAG_COMPOUND);
        ListTag acme = company(companies, "Acme").getList("members", Tag.TAG_COMPOUND), beta = company(companies, "Beta").getList("members", Tag.TAG_COMPOUND);
        // Acme's only EMPLOYEE member is Bob, since Alice is its CEO; the tag is copied so that
        // the two lists do not share one tag.
        beta.add(acme.stream().map(CompoundTag.class::cast).filter(member -> member.getString("rank").equals("EMPLOYEE")).findFirst().orElseThrow().copy());
        // Written back compressed, the same way it was read, so the server can load it.
        NbtIo.writeCompressed(root, file);
        try (TestServer test = TestServer.start(dir)) {
            test.run("join Carol");
            // After the start, Beta has only Carol again and Acme still has Alice and Bob, so the
            // job at Acme is the one kept.
            assertTrue(info(test, "Carol", "Beta").contains("Employees: 1"), test.last("Carol"));
            assertTrue(info(test, "Carol", "Acme").contains("Employees: 2"), test.last("Carol"));
            test.run("Carol /company history");
            // The repair is logged in Beta's history as a server entry with a $0 amount to Bob.
            assertTrue(test.last("Carol").contains("Employment reconciled · Server\nBeta → Bob $0"), test.last("Carol"));
        }
    }

    private static CompoundTag company(ListTag companies, String name) {
        // Throws if no company has that exact name, which stops the test rather than editing the
        // wrong list.
        return companies.stream().map(CompoundTag.class::cast).filter(company -> company.getString("name").equals(name)).findFirst().orElseThrow();
    }

    /** A server where Alice, Bob and Carol have joined and Alice has founded Acme and hired Bob and Carol. */
    private TestServer team() {
        // The caller closes the returned server with try-with-resources.
        TestServer test = TestServer.start(dir);
        for (String name : List.of("Alice", "Bob", "Carol")) test.run("join " + name);
        test.found("Alice", "Acme");
        test.hire("Alice", "Bob");
        test.hire("Alice", "Carol");
        return test;
    }

    /** The CEO invites the player, who clicks the invite's button; unlike TestServer.hire, it checks that the button joins the company. */
    private static String info(TestServer test, String who, String company) {
        // Runs the public info command as that player and returns the reply.
        test.run(who + " /company info " + company);
        return test.last(who);
    }
}
