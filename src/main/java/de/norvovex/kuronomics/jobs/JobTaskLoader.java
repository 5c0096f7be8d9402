/*
 * Reads every job task JSON file from the server's resources and checks it against the base
 * registry and the registered task types. Each file becomes one Rule, listed under every target
 * its config declares, and the result is a new JobRegistry in which the affected jobs are rebuilt
 * with those rules appended. The base registry is never changed: rules are collected per job in
 * added and merged only at the end, so a failing file leaves no partial result. Each file also
 * adds a JobTaskApi.Task entry to the returned task list.
 */
package de.norvovex.kuronomics.jobs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import de.norvovex.kuronomics.api.JobTaskApi;
import de.norvovex.kuronomics.api.JobTaskType;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.Resource;

/**
 * Merges the job tasks that datapacks define into a registry. Each task is one JSON file at
 * data/&lt;namespace&gt;/kuronomics/job_tasks/&lt;path&gt;.json, and its id is &lt;namespace&gt;:&lt;path&gt;:
 * <pre>
 * { "job": "miner", "type": "examplemod:quarry", "gain": 2.5, "max_gain_per_payday": 50,
 *   "config": { ...decoded by the type's codec... } }
 * </pre>
 * Money is dollars with at most two decimals, as in economy_jobs.toml; max_gain_per_payday is
 * optional. The type must be registered through TaskExtensions.
 */
public final class JobTaskLoader {
    /**
     * Also used to cut the folder and its slash off the resource path when the id is derived.
     */
    private static final String FOLDER = "kuronomics/job_tasks";
    /**
     * The only keys a task file may contain; any other key aborts the compile, so a misspelled key
     * is never silently ignored.
     */
    private static final Set<String> KEYS = Set.of("job", "type", "gain", "max_gain_per_payday", "config");

    /**
     * The first invalid file aborts the whole compile. Errors name the file, so admins can find
     * the datapack to fix.
     */
    public static JobRegistry compile(MinecraftServer server, JobRegistry base) {
        // Rules added per job, keyed like Job.index: type id, then target.
        var added = new LinkedHashMap<String, Map<String, Map<Object, List<JobRegistry.Rule>>>>();
        // Starts from the base's tasks, so tasks already in base stay listed.
        var tasks = new ArrayList<JobTaskApi.Task>(base.tasks());
        Map<ResourceLocation, Resource> found = server.getResourceManager()
                .listResources(FOLDER, file -> file.getPath().endsWith(".json"));
        for (var entry : found.entrySet()) {
            ResourceLocation file = entry.getKey();
            String path = file.getPath();
            // Example: examplemod:kuronomics/job_tasks/mining/quarry.json becomes the id
            // examplemod:mining/quarry.
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(file.getNamespace(),
                    path.substring(FOLDER.length() + 1, path.length() - ".json".length()));
            try (Reader reader = entry.getValue().openAsReader()) {
                JsonElement parsed = JsonParser.parseReader(reader);
                if (!parsed.isJsonObject()) throw new IllegalArgumentException("must be a JSON object");
                JsonObject json = parsed.getAsJsonObject();
                for (String key : json.keySet()) if (!KEYS.contains(key))
                    throw new IllegalArgumentException("unknown argument " + key);
                String jobId = string(json, "job");
                JobRegistry.Job job = base.jobs().get(jobId);
                if (job == null) throw new IllegalArgumentException("unknown job " + jobId);
                // Datapack rules feed task earnings, which only TASK_BASED salaries use.
                if (job.mode() != JobRegistry.Mode.TASK_BASED) throw new IllegalArgumentException("STATIC cannot use tasks");
                // ResourceLocation.parse throws on an invalid id; like every runtime failure here,
                // it is wrapped again below with the file name.
                ResourceLocation type = ResourceLocation.parse(string(json, "type"));
                JobTaskType<?, ?> definition = TaskExtensions.API.definition(type);
                if (definition == null) throw new IllegalArgumentException("unknown task type " + type);
                // The fallback of 0 makes a missing gain fail the positive check.
                long gain = money(json, "gain", 0L);
                if (gain <= 0) throw new IllegalArgumentException("gain must be positive");
                // An absent value means no limit; an explicit 0 is accepted.
                long cap = money(json, "max_gain_per_payday", Long.MAX_VALUE);
                if (!json.has("config")) throw new IllegalArgumentException("missing config");
                // Rule ids must stay unique within the job, also against its TOML tasks, because
                // each id keys its own PayDay counter.
                String ruleId = id.toString();
                var byType = added.computeIfAbsent(jobId, ignored -> new HashMap<>());
                // Only the job's existing rules need checking: ids come from distinct resource
                // locations, so two files in this compile never share one.
                boolean taken = job.index().values().stream().flatMap(targets -> targets.values().stream())
                        .flatMap(List::stream).anyMatch(rule -> rule.id().equals(ruleId));
                if (taken) throw new IllegalArgumentException("duplicate task ID " + ruleId + " in job " + jobId);
                var targets = byType.computeIfAbsent(type.toString(), ignored -> new HashMap<>());
                rule(server, definition, json.get("config"), ruleId, gain, cap, targets);
                tasks.add(new JobTaskApi.Task(id, type, jobId, gain, cap));
            } catch (IOException | RuntimeException exception) {
                // The original exception is kept as the cause, and its message becomes one line
                // that names both the task id and the file.
                throw new IllegalArgumentException("Job task " + id + " (" + file + "): " + exception.getMessage(), exception);
            }
        }
        var jobs = new LinkedHashMap<String, JobRegistry.Job>();
        // Iterates base.jobs(), so job order stays the same and jobs without datapack tasks are
        // reused as they are.
        base.jobs().forEach((id, job) -> jobs.put(id, added.containsKey(id) ? merged(job, added.get(id)) : job));
        // Natural blocks are carried over unchanged, since datapack rules are never natural_only.
        return new JobRegistry(jobs, base.naturalBlocks(), tasks);
    }

    /**
     * Decodes the config with the type's codec and adds one rule under each target it declares.
     * The matcher hands custom triggers to the type's own test.
     */
    private static <C, A> void rule(MinecraftServer server, JobTaskType<C, A> definition, JsonElement raw,
                                    String id, long gain, long cap, Map<Object, List<JobRegistry.Rule>> targets) {
        // A failed decode becomes an IllegalArgumentException carrying the codec's message.
        C config = definition.codec().parse(JsonOps.INSTANCE, raw)
                .getOrThrow(message -> new IllegalArgumentException("invalid config: " + message));
        Set<ResourceLocation> declared = definition.targets(config, server.registryAccess());
        if (declared.isEmpty()) throw new IllegalArgumentException("config declares no targets");
        // TaskExtensions.submit only reaches these rules with an action of the type's class, so
        // the cast holds.
        @SuppressWarnings("unchecked")
        Predicate<JobTaskType.Trigger<?>> matcher = trigger -> definition.matches(config, (JobTaskType.Trigger<A>) trigger);
        // Not natural, with no tool restriction and no condition, so the datapack rule is selected
        // only by its matcher.
        var rule = new JobRegistry.Rule(id, gain, cap, false, Set.of(), null, matcher);
        // The same Rule, and so the same id and PayDay counter, is listed under every declared
        // target.
        for (ResourceLocation target : declared) targets.computeIfAbsent(target, ignored -> new ArrayList<>()).add(rule);
    }

    /** The job with the datapack rules appended after its own, frozen like JobsConfig does. */
    private static JobRegistry.Job merged(JobRegistry.Job job, Map<String, Map<Object, List<JobRegistry.Rule>>> added) {
        var index = new HashMap<String, Map<Object, List<JobRegistry.Rule>>>();
        // Each target map is copied, so merging never writes into the base job's maps.
        job.index().forEach((type, targets) -> index.put(type, new HashMap<>(targets)));
        added.forEach((type, targets) -> targets.forEach((target, rules) -> index.computeIfAbsent(type, ignored -> new HashMap<>())
                .merge(target, rules, (old, extra) -> { var all = new ArrayList<>(old); all.addAll(extra); return all; })));
        Map<String, Map<Object, List<JobRegistry.Rule>>> frozen = new HashMap<>();
        index.forEach((type, targets) -> {
            var copy = new HashMap<Object, List<JobRegistry.Rule>>();
            targets.forEach((target, rules) -> copy.put(target, List.copyOf(rules)));
            // Map.copyOf and List.copyOf freeze the merged index, so the returned job cannot be
            // changed through it.
            frozen.put(type, Map.copyOf(copy));
        });
        return new JobRegistry.Job(job.id(), job.name(), job.mode(), job.base(), job.max(), job.gainCap(), job.slots(),
                job.zones(), job.dimensions(), job.biomes(), job.capabilities(), Map.copyOf(frozen), job.authority());
    }

    private static String string(JsonObject json, String key) {
        JsonElement value = json.get(key);
        // Only a JSON string passes; a number or an object under the key is rejected.
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString())
            throw new IllegalArgumentException(key + " must be text");
        return value.getAsString();
    }

    // Parses a dollar amount into cents, by the same rule as economy_jobs.toml.
    private static long money(JsonObject json, String key, long fallback) {
        JsonElement value = json.get(key);
        if (value == null) return fallback;
        try {
            // A quoted amount such as "2.5" is rejected here; only JSON numbers count.
            if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) throw new ArithmeticException();
            // Example: 2.5 gives 250 cents, while 2.555 leaves a fraction and 1e30 exceeds a long,
            // so longValueExact throws ArithmeticException for both.
            long cents = new BigDecimal(value.getAsString()).movePointRight(2).longValueExact();
            if (cents < 0) throw new ArithmeticException();
            return cents;
        } catch (RuntimeException exception) {
            throw new IllegalArgumentException(key + " must be nonnegative money with at most two decimals and no overflow");
        }
    }

    private JobTaskLoader() {}
}
