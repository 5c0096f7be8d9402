/*
 * Checks how a TASK_BASED miner is paid per task by driving a test server with console lines and
 * reading the messages Bob receives. Each test starts a fresh server from JOBS through miner(),
 * sets blocks with put as if the world had generated them, and compares what told returns with
 * exact strings of the form "+$gain job pay (task $running total) | Next PayDay: $sum". The sum
 * starts at the base salary of $10, rises with each credit, and is paid and reset to the base at
 * PayDay. BerryVine, registered as VINE, gives the berries task a block that is picked rather than
 * broken.
 */
package de.norvovex.kuronomics.jobs;

import static de.norvovex.kuronomics.jobs.Jobs.put;
import static de.norvovex.kuronomics.jobs.Jobs.told;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.norvovex.kuronomics.TestServer;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Task pay as a TASK_BASED miner (base $10, max $20) earns it by breaking, placing, harvesting and delivering, each
 * credit told on the action bar, and the salary it makes at PayDay.
 */
class JobTasksTest {
    /** A vine that grows (age 0-2) and bears berries, which a right-click picks, as the game's cave vines do. */
    static final class BerryVine extends Block {
        /**
         * Ages run 0 to 2; the berries test uses age 0 and still expects pay, so picking pays
         * whatever the age.
         */
        static final IntegerProperty AGE = IntegerProperty.create("age", 0, 2);

        BerryVine() { super(BlockBehaviour.Properties.of()); }

        @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            // Both properties must be declared here, or the setValue calls on BERRIES and AGE
            // elsewhere in this class would throw.
            builder.add(AGE, BlockStateProperties.BERRIES);
        }

        @Override protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
            // A vine without berries passes, so picking it a second time changes nothing and pays
            // nothing.
            if (!state.getValue(BlockStateProperties.BERRIES)) return InteractionResult.PASS;
            // Clearing BERRIES is the visible result of the pick, and harvestingBerries... reads
            // it back from the level.
            level.setBlock(pos, state.setValue(BlockStateProperties.BERRIES, false), Block.UPDATE_ALL);
            return InteractionResult.SUCCESS;
        }
    }

    /**
     * Registered when the class loads, which happens before any test writes JOBS, whose berries
     * task names kuronomicstest:berry_vine.
     */
    private static final Block VINE = vine();
    /**
     * Matches the "2 0 0" in the console lines, so put and break refer to the same block.
     */
    private static final BlockPos POS = new BlockPos(2, 0, 0);
    /**
     * The miner starts each PayDay at $10 and can reach at most $20; iron pays at most $2 per
     * PayDay, diamond needs shears, coal pays only if no player placed it, and delivery pays $0.5
     * per wheat. The static guard earns a flat $15 and has no tasks.
     */
    private static final String JOBS = """
            [[jobs]]
            id = "miner"
            name = "Miner"
            mode = "TASK_BASED"
            base_salary = 10
            max_salary = 20
            [[jobs.tasks]]
            id = "coal"
            type = "break_block"
            target = "minecraft:coal_ore"
            gain = 2
            natural_only = true
            [[jobs.tasks]]
            id = "iron"
            type = "place_block"
            target = "minecraft:iron_ore"
            gain = 1
            max_gain_per_payday = 2
            [[jobs.tasks]]
            id = "diamond"
            type = "break_block"
            target = "minecraft:diamond_ore"
            gain = 4
            required_tool = "minecraft:shears"
            [[jobs.tasks]]
            id = "wheat"
            type = "harvest_crop"
            target = "minecraft:wheat"
            gain = 1
            [[jobs.tasks]]
            id = "berries"
            type = "harvest_crop"
            target = "kuronomicstest:berry_vine"
            gain = 1
            [[jobs.tasks]]
            id = "delivery"
            type = "deliver_item"
            target = "minecraft:wheat"
            gain = 0.5

            [[jobs]]
            id = "guard"
            name = "Guard"
            mode = "STATIC"
            salary = 15
            """;

    @TempDir
    Path dir;

    @Test
    void minerIsPaidForBreakingNaturalOreButNotOreHePlacedEvenAfterARestart() {
        try (TestServer test = miner()) {
            put(test, POS, Blocks.COAL_ORE.defaultBlockState());
            // Coal gains 2, so the next PayDay goes from the $10 base to $12.
            assertEquals(List.of("+$2 job pay (coal $2) | Next PayDay: $12"), told(test, "break Bob 2 0 0"));
            // Bob now places the coal himself, so natural_only makes the next break pay nothing.
            test.run("place Bob minecraft:coal_ore 2 0 0");
            assertEquals(List.of(), told(test, "break Bob 2 0 0"));
            // This placement must still count as player-made after the restart, so the break at 2
            // 0 1 also pays nothing.
            test.run("place Bob minecraft:coal_ore 2 0 1");
            test.restart();
            // Bob joins again after the restart before he can act.
            test.run("join Bob");
            assertEquals(List.of(), told(test, "break Bob 2 0 1"));
            test.run("Bob /jobs list");
            // The miner line is expected as the second-to-last message; its $12 shows that neither
            // unpaid break added anything.
            assertEquals("miner — Miner | Task-based | Next PayDay: $12 | Base: $10 | Max: $20", test.messages("Bob").get(test.messages("Bob").size() - 2));
        }
    }

    @Test
    void placedIronPaysUpToItsRuleCapAndDiamondsOnlyWithTheToolUpToTheJobsMaximum() {
        try (TestServer test = miner()) {
            // Iron gains 1: base $10 plus $1 is $11, and the iron total is $1.
            assertEquals(List.of("+$1 job pay (iron $1) | Next PayDay: $11"), told(test, "place Bob minecraft:iron_ore 2 0 0"));
            assertEquals(List.of("+$1 job pay (iron $2) | Next PayDay: $12"), told(test, "place Bob minecraft:iron_ore 2 0 1"));
            // The iron total is already at its max_gain_per_payday of 2, so a third placement pays
            // nothing.
            assertEquals(List.of(), told(test, "place Bob minecraft:iron_ore 2 0 -1"));
            put(test, POS, Blocks.DIAMOND_ORE.defaultBlockState());
            // Without shears in hand, the required_tool rule blocks the diamond pay.
            assertEquals(List.of(), told(test, "break Bob 2 0 0"));
            test.run("give Bob minecraft:shears");
            // From $12 (base plus $2 for iron), each diamond adds $4: $16, then $20, which is the
            // job's max_salary.
            assertEquals(List.of("+$4 job pay (diamond $4) | Next PayDay: $16"), breakAgain(test, Blocks.DIAMOND_ORE));
            assertEquals(List.of("+$4 job pay (diamond $8) | Next PayDay: $20"), breakAgain(test, Blocks.DIAMOND_ORE));
            // $10 over the base is the most the job adds in one PayDay.
            assertEquals(List.of(), breakAgain(test, Blocks.DIAMOND_ORE));
        }
    }

    @Test
    void harvestingPaysForMatureCropsOnly() {
        try (TestServer test = miner()) {
            // Wheat at age 3 is below its full age of 7, so breaking it is no harvest.
            put(test, POS, Blocks.WHEAT.defaultBlockState().setValue(CropBlock.AGE, 3));
            assertEquals(List.of(), told(test, "break Bob 2 0 0"));
            put(test, POS, Blocks.WHEAT.defaultBlockState().setValue(CropBlock.AGE, 7));
            assertEquals(List.of("+$1 job pay (wheat $1) | Next PayDay: $11"), told(test, "break Bob 2 0 0"));
        }
    }

    @Test
    void pickingBerriesPaysAsAHarvestEvenBeforeTheVineIsFullyGrown() {
        try (TestServer test = miner()) {
            // A fresh vine at age 0 that already carries berries.
            put(test, POS, VINE.defaultBlockState().setValue(BerryVine.AGE, 0).setValue(BlockStateProperties.BERRIES, true));
            // The right-click goes through useWithoutItem, and that pick pays as a harvest.
            assertEquals(List.of("+$1 job pay (berries $1) | Next PayDay: $11"), told(test, "use Bob 2 0 0"));
            assertFalse(test.call(() -> test.server().overworld().getBlockState(POS).getValue(BlockStateProperties.BERRIES)));
            assertEquals(List.of(), told(test, "use Bob 2 0 0"));
        }
    }

    @Test
    void deliveringHeldItemsPaysForThemAndUsesThemUp() {
        try (TestServer test = miner()) {
            test.run("give Bob minecraft:wheat 10");
            // Four wheat at $0.5 each make $2, so $10 rises to $12; Bob gets both the action-bar
            // credit and the command's reply.
            assertEquals(List.of("+$2 job pay (delivery $2) | Next PayDay: $12", "Delivered 4 items. Next PayDay: +$2"), told(test, "Bob /jobs deliver 4"));
            // Of the 10 wheat given, 6 remain in slot 0, so the 4 delivered were used up.
            assertTrue(test.console("inv Bob").get(1).startsWith("  0: 6 minecraft:wheat "));
            // Bob asks for 7 but holds only 6.
            assertEquals(List.of("Not enough items in your hand."), told(test, "Bob /jobs deliver 7"));
            test.console("/setjob Bob guard");
            // As a guard, Bob has a static job without any delivery task.
            assertEquals(List.of("No applicable delivery task, or the PayDay cap has been reached."), told(test, "Bob /jobs deliver 1"));
        }
    }

    @Test
    void paydayPaysTheSalaryWithTheTaskEarningsWhichThenStartAgainAndKeepsThemForOneWhoQuit() {
        try (TestServer test = miner()) {
            test.run("join Carol");
            test.console("/setjob Carol guard");
            put(test, POS, Blocks.COAL_ORE.defaultBlockState());
            test.run("break Bob 2 0 0");
            test.run("Alice /payday enable");
            // Bob's salary is the $10 base plus $2 for coal.
            assertTrue(test.payday("Bob").contains("+ Job Salary: $12"));
            // Carol's static guard job pays its fixed $15 regardless of tasks.
            assertTrue(test.payday("Carol").contains("+ Job Salary: $15"));
            test.run("Bob /jobs list");
            // After PayDay the next payout is back at the $10 base.
            assertEquals("miner — Miner | Task-based | Next PayDay: $10 | Base: $10 | Max: $20", test.messages("Bob").get(test.messages("Bob").size() - 2));
            // Quitting keeps what was earned for the next PayDay, and the job cannot be taken again before it.
            put(test, POS, Blocks.COAL_ORE.defaultBlockState());
            test.run("break Bob 2 0 0");
            test.run("Bob /jobs quit");
            assertEquals(List.of("Collect the next personal PayDay before returning to this job."), test.console("/setjob Bob miner"));
            // The $2 for the second coal is still paid, listed by job, even though Bob has quit
            // the miner job.
            assertTrue(test.payday("Bob").contains("+ Earned job pay: miner: $2"), test.messages("Bob").toString());
            // Once that PayDay is collected, the same job can be set again.
            assertEquals(List.of("Player occupation set to Miner."), test.console("/setjob Bob miner"));
        }
    }

    private static Block vine() {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("kuronomicstest", "berry_vine");
        // If the id is already in the registry, the block is reused, so the same id is never
        // registered twice.
        return BuiltInRegistries.BLOCK.containsKey(id) ? BuiltInRegistries.BLOCK.get(id) : Registry.register(BuiltInRegistries.BLOCK, id, new BerryVine());
    }

    /** A server on JOBS where Bob works as miner; Alice is an operator. */
    private TestServer miner() {
        // The config is written into dir before the server starts on that folder.
        Jobs.write(dir, JOBS);
        TestServer test = TestServer.start(dir);
        test.run("join Alice op");
        test.run("join Bob");
        // The job is set by console, so Bob starts as miner without the terminal or any
        // application.
        test.console("/setjob Bob miner");
        return test;
    }

    /** Puts the block at POS again and lets Bob break it; what Bob was told. */
    private static List<String> breakAgain(TestServer test, Block block) {
        // Each call puts a fresh block, because the break before it removed the last one.
        put(test, POS, block.defaultBlockState());
        return told(test, "break Bob 2 0 0");
    }
}
