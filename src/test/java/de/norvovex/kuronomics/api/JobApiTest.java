/*
 * Checks the job facade and the job task API end to end. It reads jobs and employment, then uses a
 * custom task type, Quarry, that is registered once per JVM and configured by a JSON task loaded
 * from a data pack on /reload. Each submission carries an occurrence id. The test traces how gains
 * are deduplicated, capped per PayDay and announced by events. The last test shows that a reload
 * with a bad task file keeps the tasks already published.
 */
package de.norvovex.kuronomics.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import de.norvovex.kuronomics.TestServer;
import de.norvovex.kuronomics.api.JobTaskApi.Completion;
import de.norvovex.kuronomics.api.JobTaskApi.Status;
import de.norvovex.kuronomics.api.event.JobChangedEvent;
import de.norvovex.kuronomics.api.event.JobTaskCompletedEvent;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The job facade, and a custom job task type registered through the API with its task in a data pack. */
class JobApiTest {
    private static final ResourceLocation QUARRY = ResourceLocation.fromNamespaceAndPath("kuronomics-test", "quarry");
    private static final ResourceLocation STONE = ResourceLocation.parse("minecraft:stone");
    /**
     * gain 1.5 and max_gain_per_payday 3 are in dollars and are published as 150 and 300 cents.
     * config is decoded by Quarry's codec.
     */
    private static final String TASK = "{\"job\": \"miner\", \"type\": \"kuronomics-test:quarry\", \"gain\": 1.5, "
            + "\"max_gain_per_payday\": 3, \"config\": {\"block\": \"minecraft:stone\"}}";

    /** What another mod's task reports: a block quarried. */
    record Quarried(ResourceLocation block) {}

    /** The custom task type: its config names the block that pays. */
    static final class Quarry implements JobTaskType<ResourceLocation, Quarried> {
        @Override public Codec<ResourceLocation> codec() {
            return new Codec<>() {
                // Reads "block" as a string and parses it into a ResourceLocation. If the field is
                // missing or is not a string, the DataResult is an error, which is why the variant
                // with the key renamed to "item" is refused below.
                @Override public <T> DataResult<Pair<ResourceLocation, T>> decode(DynamicOps<T> ops, T input) {
                    return ops.get(input, "block").flatMap(ops::getStringValue).map(id -> Pair.of(ResourceLocation.parse(id), input));
                }

                // Writes the location as a bare string.
                @Override public <T> DataResult<T> encode(ResourceLocation input, DynamicOps<T> ops, T prefix) {
                    return DataResult.success(ops.createString(input.toString()));
                }
            };
        }
        /**
         * Submitted actions must be of this class, so a String action is REJECTED below.
         */
        @Override public Class<Quarried> actionClass() { return Quarried.class; }
        /**
         * The configured block is the only target of the task.
         */
        @Override public Set<ResourceLocation> targets(ResourceLocation block, RegistryAccess registries) { return Set.of(block); }
        @Override public ResourceLocation target(Quarried action) { return action.block(); }
        /**
         * A trigger pays only when its quarried block equals the configured one, so dirt does not
         * match stone.
         */
        @Override public boolean matches(ResourceLocation block, JobTaskType.Trigger<Quarried> trigger) { return trigger.action().block().equals(block); }
    }

    static {
        // Task types are registered once per game (JVM), as mods do during setup.
        if (!KuronomyApi.jobTasks().types().contains(QUARRY)) KuronomyApi.jobTasks().register(QUARRY, new Quarry());
    }

    @TempDir
    Path dir;

    @Test
    void jobsAndEmploymentAreReadThroughTheApi() {
        List<JobChangedEvent> seen = new CopyOnWriteArrayList<>();
        Consumer<JobChangedEvent> listener = seen::add;
        NeoForge.EVENT_BUS.addListener(JobChangedEvent.class, listener);
        try (TestServer test = TestServer.start(dir)) {
            test.run("join Alice op");
            test.run("join Bob");
            UUID bob = test.player("Bob").getUUID();
            // containsAll is used because other jobs may be registered too.
            assertTrue(test.call(() -> jobs(test).registered().stream().map(JobApi.Job::id).toList()).containsAll(List.of("guard", "miner", "president")));
            // The whole record is compared, so every field of the guard job must match.
            assertEquals(new JobApi.Job("guard", "Guard", "STATIC", 150_000, 150_000, Long.MAX_VALUE, Integer.MAX_VALUE, false),
                    test.call(() -> jobs(test).find("guard").orElseThrow()));
            assertFalse(test.call(() -> jobs(test).employment(bob).isPresent()));
            // Bob is unemployed, so he may start guard. An unknown id such as astronaut simply
            // answers false.
            assertTrue(test.call(() -> jobs(test).canStart(bob, "guard")));
            // Offices are appointed, not started.
            assertFalse(test.call(() -> jobs(test).canStart(bob, "president")));
            assertFalse(test.call(() -> jobs(test).canStart(bob, "astronaut")));

            test.run("Alice /setjob Bob guard");
            JobApi.Employment employment = test.call(() -> jobs(test).employment(bob).orElseThrow());
            assertEquals(List.of("guard", 150_000L), List.of(employment.job().id(), employment.salary()));
            // Bob is already employed as a guard, so he can neither start miner nor count as
            // eligible for it.
            assertFalse(test.call(() -> jobs(test).canStart(bob, "miner")));
            assertTrue(test.call(() -> EconomicConditions.job("guard").test(test.player("Bob"))));
            assertFalse(test.call(() -> EconomicConditions.eligibleForJob("miner").test(test.player("Bob"))));
            // The event may lag behind the command, so the list is polled.
            TestServer.awaitTrue(() -> seen.stream().anyMatch(e -> e.player().equals(bob)));
            JobChangedEvent changed = seen.stream().filter(e -> e.player().equals(bob)).findFirst().orElseThrow();
            assertEquals(List.of("unemployed", "guard"), List.of(changed.before(), changed.after()));
        } finally {
            NeoForge.EVENT_BUS.unregister(listener);
        }
    }

    @Test
    void customTaskTypePaysThroughItsDataPackTask() throws IOException {
        List<JobTaskCompletedEvent> seen = new CopyOnWriteArrayList<>();
        Consumer<JobTaskCompletedEvent> listener = seen::add;
        NeoForge.EVENT_BUS.addListener(JobTaskCompletedEvent.class, listener);
        try (TestServer test = TestServer.start(dir)) {
            test.run("join Alice op");
            test.run("join Bob");
            test.run("join Carol");
            test.run("Alice /setjob Bob miner");
            // Before the file is written and reloaded, no quarry task is published.
            assertEquals(List.of(), quarryTasks(test));
            // The data-pack task appears on /reload.
            writeTask("quarry", TASK);
            test.run("/reload");
            // The id t6:quarry comes from the pack namespace and the file name. The gain of 1.5
            // and the cap of 3 dollars become 150 and 300 cents.
            assertEquals(List.of(new JobTaskApi.Task(ResourceLocation.parse("t6:quarry"), QUARRY, "miner", 150, 300)), quarryTasks(test));

            UUID occurrence = UUID.randomUUID();
            // The first use of this occurrence pays one block at 150 cents.
            assertEquals(new Completion(Status.REWARDED, 150), submit(test, "Bob", occurrence, new Quarried(STONE), 1));
            // Reusing the occurrence id is reported as DUPLICATE, and nothing is paid.
            assertEquals(new Completion(Status.DUPLICATE, 0), submit(test, "Bob", occurrence, new Quarried(STONE), 1));
            // Five more blocks are clamped to what is left of the task's $3 per PayDay.
            assertEquals(new Completion(Status.REWARDED, 150), submit(test, "Bob", UUID.randomUUID(), new Quarried(STONE), 5));
            // 5 × 150 = 750 cents would be due, but only 300 - 150 = 150 were left, so the cap is
            // now used up.
            assertEquals(Status.NO_REWARD, submit(test, "Bob", UUID.randomUUID(), new Quarried(STONE), 1).status());
            // Carol has no miner job, so nothing pays her. Dirt also fails the match.
            assertEquals(Status.NO_REWARD, submit(test, "Carol", UUID.randomUUID(), new Quarried(STONE), 1).status());
            assertEquals(Status.NO_REWARD, submit(test, "Carol", UUID.randomUUID(), new Quarried(ResourceLocation.parse("minecraft:dirt")), 1).status());
            // A String is not a Quarried, so the submission is REJECTED.
            assertEquals(Status.REJECTED, submit(test, "Bob", UUID.randomUUID(), "stone", 1).status());
            // A type id that was never registered is REJECTED.
            assertEquals(Status.REJECTED, test.call(() -> KuronomyApi.jobTasks().submit(ResourceLocation.parse("kuronomics-test:unknown"),
                    UUID.randomUUID(), new JobTaskType.Trigger<>(test.player("Bob"), BlockPos.ZERO, new Quarried(STONE), 1))).status());

            JobApi.Employment employment = test.call(() -> KuronomyApi.jobs(test.server()).employment(test.player("Bob").getUUID()).orElseThrow());
            // Bob's two rewards sum to 300 cents, all under t6:quarry.
            assertEquals(300, employment.accumulatedEarnings());
            assertEquals(Map.of("t6:quarry", 300L), employment.taskEarnings());
            // Only the two rewarded submissions raised events, with one reward each.
            assertEquals(List.of(List.of(new JobTaskCompletedEvent.Reward("t6:quarry", 150)), List.of(new JobTaskCompletedEvent.Reward("t6:quarry", 150))),
                    seen.stream().map(JobTaskCompletedEvent::rewards).toList());
            assertEquals(QUARRY, seen.getFirst().type());
            // Registering the same id again throws, which is why the static block checks types()
            // first.
            assertThrows(IllegalArgumentException.class, () -> KuronomyApi.jobTasks().register(QUARRY, new Quarry()));
        } finally {
            NeoForge.EVENT_BUS.unregister(listener);
        }
    }

    @Test
    void anInvalidTaskFileKeepsThePublishedTasks() throws IOException {
        try (TestServer test = TestServer.start(dir)) {
            writeTask("quarry", TASK);
            test.run("/reload");
            List<JobTaskApi.Task> valid = quarryTasks(test);
            assertEquals(1, valid.size());
            // Each bad variant is written next to the valid quarry.json and reloaded. The
            // published quarry tasks must still equal valid, and the bad JSON serves as the
            // assertion message.
            for (String bad : List.of(
                    TASK.replace("\"miner\"", "\"guard\""),                            // a STATIC job has no tasks
                    TASK.replace("\"miner\"", "\"astronaut\""),                        // unknown job
                    TASK.replace("kuronomics-test:quarry", "kuronomics-test:unknown"), // unregistered type
                    TASK.replace("1.5", "0"),                                          // no gain
                    TASK.replace("1.5", "1.505"),                                      // more than cents
                    TASK.replace("\"gain\"", "\"pay\""),                               // unknown key
                    TASK.replace("\"block\"", "\"item\""))) {                          // config the codec refuses
                // The fixed name overwrites the previous bad file, so each reload sees only one
                // bad file.
                writeTask("broken", bad);
                test.run("/reload");
                assertEquals(valid, quarryTasks(test), bad);
            }
        }
    }

    private void writeTask(String name, String json) throws IOException {
        // The folder lies in the world's datapacks, pack t6 with namespace t6, so quarry.json
        // becomes task t6:quarry. createDirectories also succeeds when the folders already exist.
        Path folder = Files.createDirectories(dir.resolve("world/datapacks/t6/data/t6/kuronomics/job_tasks"));
        Files.writeString(folder.resolve(name + ".json"), json);
    }

    private static List<JobTaskApi.Task> quarryTasks(TestServer test) {
        // Tasks are read from this server, and only Quarry's tasks are kept, so other tasks do not
        // affect the comparisons.
        return KuronomyApi.jobTasks().tasks(test.server()).stream().filter(task -> task.type().equals(QUARRY)).toList();
    }

    /**
     * action is typed Object so that a wrong class can be submitted. The position is always (3, 0,
     * 3).
     */
    private static Completion submit(TestServer test, String player, UUID occurrence, Object action, int count) {
        return test.call(() -> KuronomyApi.jobTasks().submit(QUARRY, occurrence,
                new JobTaskType.Trigger<>(test.player(player), new BlockPos(3, 0, 3), action, count)));
    }

    private static JobApi jobs(TestServer test) { return KuronomyApi.jobs(test.server()); }
}
