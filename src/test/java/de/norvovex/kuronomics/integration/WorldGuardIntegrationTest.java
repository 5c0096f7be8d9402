/*
 * Drives the WorldGuard-backed property integration through a real test server. Regions are made
 * with /rg commands, then the mod's job, estate and ownership rules are checked through block
 * breaks, block uses and direct PropertyIntegration calls. Calls that touch the world go through
 * test.call, and the level helper always hands them the overworld. Some tests redefine a region
 * under the same name with one corner moved, to show that a binding recorded for the old shape
 * stops matching. The last test needs no server and checks that the integration used without
 * WorldGuard refuses every write.
 */
package de.norvovex.kuronomics.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import de.norvovex.kuronomics.TestServer;
import de.norvovex.kuronomics.api.EconomicConditions;
import de.norvovex.kuronomics.api.JobApi;
import de.norvovex.kuronomics.api.KuronomyApi;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The WorldGuard property provider: region reads and owner writes, and how the mod changes WorldGuard's decisions. */
class WorldGuardIntegrationTest {
    /**
     * Both denial texts are compared whole against a player's last chat message, so they must
     * match WorldGuard's wording exactly.
     */
    private static final String BREAK_DENIED = "Hey! Sorry, but you can't break that block here.";
    private static final String USE_DENIED = "Hey! Sorry, but you can't use that here.";
    /**
     * The text block opens with an empty line, so that when it is appended to the existing jobs
     * file its [[jobs]] table starts on a line of its own; the job earns only by breaking coal
     * ore, and only in the zone quarry.
     */
    private static final String QUARRIER = """

            [[jobs]]
            id = "quarrier"
            name = "Quarrier"
            mode = "TASK_BASED"
            base_salary = 0
            max_salary = 10
            work_zones = ["quarry"]

            [[jobs.tasks]]
            type = "break_block"
            target = "minecraft:coal_ore"
            gain = 1
            """;

    @TempDir
    Path dir;

    @Test
    void aWorkZoneLetsItsJobBreakInARegionNobodyOwns() throws IOException {
        // Lies inside the region mine, which spans -10 to 10 on x and z and -5 to 5 on y.
        BlockPos pos = new BlockPos(2, 0, 2);
        try (TestServer test = TestServer.start(dir)) {
            test.run("/rg define mine -10 -5 -10 10 5 10");
            test.run("join Alice op");
            test.run("join Bob");
            test.run("join Carol");
            // The zone must exist before a job naming it is loaded, which is why the file is
            // appended to and reloaded only after this command.
            test.run("Alice /workzone create quarry mine");
            Files.writeString(dir.resolve("config/economy/economy_jobs.toml"), QUARRIER, StandardOpenOption.APPEND);
            test.run("Alice /jobs reload");
            test.run("Alice /setjob Bob quarrier");
            // Bob may break here because his job's zone covers the spot, while the jobless Carol
            // gets WorldGuard's own denial.
            assertTrue(test.destroys("Bob", pos));
            assertFalse(test.destroys("Carol", pos));
            assertEquals(BREAK_DENIED, test.messages("Carol").getLast());
            assertTrue(test.call(() -> jobs(test).canWork(test.player("Bob"), pos, JobApi.WorkCapability.BREAK)));
            // The job has no placing task, and Carol has no job.
            assertFalse(test.call(() -> jobs(test).canWork(test.player("Bob"), pos, JobApi.WorkCapability.PLACE)));
            assertFalse(test.call(() -> EconomicConditions.workCapability(pos, JobApi.WorkCapability.BREAK, null).test(test.player("Carol"))));

            // The zone is bound to the region as it was: reshaped, it grants nothing.
            test.run("/rg remove mine");
            // Only the upper y corner changes, from 5 to 6: the name is the same, but the shape no
            // longer matches the one the zone recorded.
            test.run("/rg define mine -10 -5 -10 10 6 10");
            assertFalse(test.destroys("Bob", pos));
            assertFalse(test.call(() -> jobs(test).canWork(test.player("Bob"), pos, JobApi.WorkCapability.BREAK)));
        }
    }

    @Test
    void estateRulesAdmitGuestsToUseAndLockAReshapedRegion() {
        // inPlot falls inside the estate's corners (x from -5 to 2) and inGarden inside the garden
        // region (x from 3 to 5), so the two spots share no region.
        BlockPos inPlot = new BlockPos(-2, 0, 2), inGarden = new BlockPos(4, 0, 2);
        try (TestServer test = TestServer.start(dir)) {
            test.estate("-5 -5 -5 2 5 5", "100", "Alice op", "Bob", "Carol");
            test.run("/rg define garden 3 -5 -5 5 5 5");
            test.run("Alice /bal add Bob 500");
            test.run("Bob /estate buy");
            test.run("Bob /landlord permit add Carol");
            // A guest may use blocks but not break them.
            test.call(() -> test.player("Carol").serverLevel().setBlock(inPlot, Blocks.COAL_ORE.defaultBlockState(), 3));
            test.run("use Carol -2 0 2");
            assertFalse(test.messages("Carol").contains(USE_DENIED), test.messages("Carol").toString());
            assertFalse(test.destroys("Carol", inPlot));

            // The region is defined anew, with other corners, and Bob made its owner again: the estate's binding no
            // longer matches, so nobody may act there, while a region without an estate follows WorldGuard alone.
            test.run("/rg remove plot");
            test.run("/rg define plot -5 -5 -5 2 6 5");
            // Ownership is set directly through the integration on both regions, so Bob owns each;
            // only the estate-bound plot then refuses him.
            UUID bob = test.player("Bob").getUUID();
            test.call(() -> {
                PropertyIntegrations.get().replaceOwner(level(test), "plot", bob, null);
                PropertyIntegrations.get().replaceOwner(level(test), "garden", bob, null);
                return null;
            });
            assertFalse(test.destroys("Bob", inPlot));
            assertTrue(test.destroys("Bob", inGarden));
        }
    }

    @Test
    void regionsAreReadAndTheirOwnersWrittenAndSaved() {
        try (TestServer test = TestServer.start(dir)) {
            // plot spans -5 to 5 on every axis and wholly contains inner, so Bob, standing at the
            // origin, is in both.
            test.run("/rg define plot -5 -5 -5 5 5 5");
            test.run("/rg define inner -1 -1 -1 1 1 1");
            test.run("join Bob");
            test.run("join Carol");
            UUID bob = test.player("Bob").getUUID(), carol = test.player("Carol").getUUID();
            PropertyIntegration regions = PropertyIntegrations.get();
            assertTrue(regions.available());
            assertEquals(Set.of("inner", "plot"), test.call(() -> regions.regionNames(level(test))));
            PropertyIntegration.Region plot = test.call(() -> regions.find(level(test), "plot").orElseThrow());
            // Width and length count blocks inclusively: 5 - (-5) + 1 = 11.
            assertEquals(List.of(11L, 11L, "minecraft:overworld"), List.of(plot.width(), plot.length(), plot.dimension()));
            // Equal priorities: the name sorting last wins.
            assertEquals("plot", test.call(() -> regions.at(test.player("Bob")).orElseThrow().name()));
            // The test is inclusive at the edge: x = 5 is inside, while x = 6 is one block past
            // it.
            assertTrue(test.call(() -> regions.containsRegion(level(test), "plot", plot.binding(), new BlockPos(5, 0, 5))));
            assertFalse(test.call(() -> regions.containsRegion(level(test), "plot", plot.binding(), new BlockPos(6, 0, 5))));
            // The binding belongs to plot, not inner, so even the origin, which inner contains,
            // gives false.
            assertFalse(test.call(() -> regions.containsRegion(level(test), "inner", plot.binding(), BlockPos.ZERO)));
            // The global region is never returned by name.
            assertEquals(Optional.empty(), test.call(() -> regions.find(level(test), "__global__")));
            // require reports an unknown name with IllegalArgumentException, where find gives an
            // empty Optional.
            test.call(() -> assertThrows(IllegalArgumentException.class, () -> regions.require(level(test), "nowhere")));

            test.call(() -> {
                regions.replaceOwner(level(test), "plot", bob, null);
                regions.setResident(level(test), "plot", carol, true);
                // After this call inner has Carol as its only owner and Bob as its only resident,
                // as the reads after the restart show.
                regions.updateDomains(level(test), "inner", Set.of(carol), Set.of(), Set.of(bob), Set.of());
                return null;
            });
            // The restart proves that the owner and member changes were stored and survive a
            // restart.
            test.restart();
            PropertyIntegration.Region saved = test.call(() -> PropertyIntegrations.get().find(level(test), "plot").orElseThrow());
            assertEquals(List.of(Set.of(bob), Set.of(carol)), List.of(saved.owners().keySet(), saved.residents().keySet()));
            PropertyIntegration.Region inner = test.call(() -> PropertyIntegrations.get().find(level(test), "inner").orElseThrow());
            assertEquals(List.of(Set.of(carol), Set.of(bob)), List.of(inner.owners().keySet(), inner.residents().keySet()));
            // A new owner replaces the old ones and is no longer a plain member.
            test.call(() -> {
                PropertyIntegrations.get().replaceOwner(level(test), "inner", bob, carol);
                return null;
            });
            inner = test.call(() -> PropertyIntegrations.get().find(level(test), "inner").orElseThrow());
            assertEquals(List.of(Set.of(bob), Set.of()), List.of(inner.owners().keySet(), inner.residents().keySet()));
        }
    }

    @Test
    void withoutWorldGuardOwnershipWritesAreRefused() {
        // Needs no server: each write and require is expected to throw IllegalStateException
        // carrying REQUIRED_MESSAGE, even when given a null level.
        PropertyIntegration none = new UnavailablePropertyIntegration();
        assertFalse(none.available());
        UUID player = UUID.randomUUID();
        for (Runnable write : List.<Runnable>of(() -> none.replaceOwner(null, "plot", player, null),
                () -> none.setResident(null, "plot", player, true), () -> none.require(null, "plot"))) {
            assertEquals(PropertyIntegration.REQUIRED_MESSAGE, assertThrows(IllegalStateException.class, write::run).getMessage());
        }
    }

    private static ServerLevel level(TestServer test) { return test.server().overworld(); }

    private static JobApi jobs(TestServer test) { return KuronomyApi.jobs(test.server()); }
}
