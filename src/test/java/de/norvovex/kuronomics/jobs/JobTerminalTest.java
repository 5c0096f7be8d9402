/*
 * Tests the job terminal end to end through its screen, with named buttons and raw window
 * coordinates as the player clicks them. terminal() writes three static jobs, starts a server and
 * places a terminal at 2 0 0. An editor (the operator Alice, or Carol as employment officer) opens
 * /editjobs to create offers. Bob then uses the terminal to start or quit a job, or to apply for
 * one. Applications survive a restart and are reviewed through /applications, and the result is
 * told to Bob in chat.
 */
package de.norvovex.kuronomics.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.norvovex.kuronomics.TestServer;
import de.norvovex.kuronomics.menu.JobMenu;
import de.norvovex.kuronomics.network.JobSnapshot;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The job terminal at 2 0 0 through its screen (340×230 at 70,20 in the 480×270 window): the editor's offers, starting
 * and quitting a job, and applications reviewed with /applications.
 */
class JobTerminalTest {
    /**
     * employment_officer is the job whose holder may edit jobs without operator rights; baker and
     * guard exist to be offered.
     */
    private static final String JOBS = """
            [[jobs]]
            id = "employment_officer"
            name = "Employment Officer"
            mode = "STATIC"
            salary = 0

            [[jobs]]
            id = "baker"
            name = "Baker"
            mode = "STATIC"
            salary = 5

            [[jobs]]
            id = "guard"
            name = "Guard"
            mode = "STATIC"
            salary = 15
            """;

    @TempDir
    Path dir;

    @Test
    void editorOffersAJobThatAPlayerStartsAndQuitsAtTheTerminal() {
        try (TestServer test = terminal()) {
            test.run("Bob /editjobs");
            // Bob has neither the officer job nor operator rights, so the editor is refused.
            assertEquals("Employment Officer job or OP level 3 required.", test.messages("Bob").getLast());
            test.run("Alice /editjobs");
            // The add list is sorted by id: baker, employment_officer, guard.
            test.run("click Alice Add Job");
            // A raw position inside the screen area (x 70–410, y 20–250 of the window), used where
            // the row to click has no label.
            test.run("click Alice 359 146");
            test.run("click Alice Back");
            test.run("click Alice Add Job");
            test.run("click Alice Add");
            test.run("type Alice Fresh bread every morning.");
            test.run("click Alice Save Description");
            assertTrue(test.showsExactly("Alice", "Description saved."));
            test.run("click Alice Back");
            test.run("click Alice ↓");
            test.run("close Alice");
            test.run("use Bob 2 0 0");
            // Reads the offers from the menu state on Bob's client; only baker and guard were
            // created, in that order.
            assertEquals(List.of("baker", "guard"), test.onClient("Bob", minecraft ->
                    ((JobMenu) minecraft.player.containerMenu).state.offers().stream().map(JobSnapshot.OfferView::id).toList()));
            assertTrue(test.showsExactly("Bob", "Baker") && test.showsExactly("Bob", "Open"));
            test.run("click Bob Details");
            assertTrue(test.showsExactly("Bob", "Fresh bread every morning."));
            // Starting from the details page of the baker offer; this offer needs no application,
            // so the job is granted at once.
            test.run("click Bob Start Job");
            assertEquals("You are now working as Baker.", test.messages("Bob").getLast());
            assertTrue(test.showsExactly("Bob", "Current Job: Baker"));
            test.run("click Bob Details");
            // The quit button is reached from the details page of the current job.
            test.run("click Bob Quit Job");
            assertEquals("You no longer have a job.", test.messages("Bob").getLast());
            assertTrue(test.showsExactly("Bob", "Current Job: None"));
        }
    }

    @Test
    void employmentOfficerRequiresApplicationsAndRejectsOrAcceptsThem() {
        try (TestServer test = terminal()) {
            test.run("join Carol");
            // Making Carol an employment officer lets her use /editjobs although she is not an
            // operator.
            test.console("/setjob Carol employment_officer");
            test.run("Carol /editjobs");
            test.run("click Carol Add Job");
            test.run("click Carol 359 146");
            // Turns the new offer into one that needs an application, shown as "Application
            // Required".
            test.run("click Carol Toggle Apply");
            assertTrue(test.showsExactly("Carol", "Application Required"));
            apply(test, "I guarded the gates");
            assertTrue(test.showsExactly("Bob", "Application must be 20–2000 characters."));
            test.run("type Bob !");
            test.run("click Bob Submit");
            assertTrue(test.showsExactly("Bob", "Application submitted."));
            // The submitted application must outlive the restart; both players join again before
            // the review.
            test.restart();
            test.run("join Bob");
            test.run("join Carol");
            test.run("Carol /applications");
            assertTrue(test.showsExactly("Carol", "Bob"));
            test.run("click Carol Details");
            assertTrue(test.showsExactly("Carol", "I guarded the gates!"));
            // Rejecting tells Bob by chat and leaves him free to apply again.
            test.run("click Carol Reject");
            assertEquals("Your application for Guard was rejected.", test.messages("Bob").getLast());
            // This second text is long enough to go through on the first submit.
            apply(test, "Please let me guard the gates again.");
            test.run("Carol /applications");
            test.run("click Carol Details");
            // Accepting gives Bob the job directly, as the chat line shows.
            test.run("click Carol Accept");
            assertTrue(test.showsExactly("Carol", "Application accepted."));
            assertEquals("You are now working as Guard.", test.messages("Bob").getLast());
        }
    }

    /** A server on JOBS with a job terminal at 2 0 0; Alice (operator) and Bob have joined. */
    private TestServer terminal() {
        Jobs.write(dir, JOBS);
        TestServer test = TestServer.start(dir);
        test.run("join Alice op");
        test.run("join Bob");
        // Alice places the terminal as an operator; every test then reaches it with "use … 2 0 0".
        test.run("place Alice kuronomics:job_terminal 2 0 0");
        return test;
    }

    /** Bob opens the guard's offer (the only one) and types an application. */
    private static void apply(TestServer test, String text) {
        // The guard offer is the only one Carol created, so the single Details button belongs to
        // it.
        test.run("use Bob 2 0 0");
        test.run("click Bob Details");
        test.run("click Bob Apply for Job");
        test.run("type Bob " + text);
        test.run("click Bob Submit");
    }
}
