/*
 * Loads, normalizes and validates the jobs TOML file, turning it into a JobRegistry. If the file
 * is missing, load builds defaults from the CIVIC_ROLES rows plus DEFAULT, indents them with
 * hierarchical, checks them with compile, and only then writes them. On every load it reads the
 * file, regroups job blocks with categorized, compiles the result, and writes the regrouped text
 * back only if it changed and compiled. CIVIC_ROLES drives the generated system jobs, the order of
 * the system section, and compile's fallback department, tier and appointments for those ids.
 */
package de.norvovex.kuronomics.jobs;

import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.toml.TomlParser;

import de.norvovex.kuronomics.config.EconomyConfig;
import de.norvovex.kuronomics.integration.PropertyIntegrations;
import de.norvovex.kuronomics.integration.RegionProtectionService;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

public final class JobsConfig {
    /**
     * Each row holds id, display name, department, tier, appointments mode and a slot marker. The
     * marker only matters when it equals "1". Row order fixes the order of the system section that
     * categorized writes.
     */
    private static final String[][] CIVIC_ROLES = {
        {"president","President","government","100","ALL","1"},{"employment_officer","Employment Officer","government","1","COMMON","2147483647"},
        {"central_bank_governor","Central Bank Governor","bank","3","DEPARTMENT","1"},{"bank_chairman","Bank Chairman","bank","2","DEPARTMENT","2147483647"},
        {"banker","Banker","bank","1","NONE","2147483647"}};
    /**
     * Builds one STATIC [[jobs]] block with salary 0. The president row yields tier = 100,
     * appointments = "ALL" and job_slots = 1. The banker row emits no job_slots line, so compile
     * falls back to Integer.MAX_VALUE.
     */
    private static String civicRole(String[] r) {
        return "\n[[jobs]]\nid = \"" + r[0] + "\"\nname = \"" + r[1] + "\"\nmode = \"STATIC\"\nsalary = 0\n"
                + "department = \"" + r[2] + "\"\ntier = " + r[3] + "\nappointments = \"" + r[4] + "\"\n"
                + (r[5].equals("1") ? "job_slots = 1\n" : "");
    }
    /**
     * Amounts are in dollars and money turns them into cents. The guard's 1500 becomes 150000 and
     * the coal gain of 2 becomes 200. Commented-out keys are examples only and are never parsed.
     */
    public static final String DEFAULT = "" +
            "# All money values are dollars, two decimal place-values are allowed.\n" +
            "# Task gain is money per completed block/item/entity.\n" +
            "[[jobs]]\n" +
            "id = \"guard\"\n" +
            "name = \"Guard\"\n" +
            "mode = \"STATIC\"\n" +
            "salary = 1500\n\n" +
            "[[jobs]]\n" +
            "id = \"miner\"\n" +
            "name = \"Miner\"\n" +
            "mode = \"TASK_BASED\"\n" +
            "base_salary = 100\n" +
            "max_salary = 1900\n" +
            "# work_zones = []\n" +
            "# work_dimensions = [\"minecraft:overworld\"]\n" +
            "# work_biomes = [\"minecraft:plains\", \"#minecraft:is_mountain\"]\n" +
            "# job_slots = 20\n\n" +
            "[[jobs.tasks]]\n" +
            "id = \"coal\"\n" +
            "type = \"break_block\"\n" +
            "target = \"minecraft:coal_ore\"\n" +
            "gain = 2\n" +
            "natural_only = true\n" +
            "# required_tool_tag = \"minecraft:pickaxes\"\n" +
            "# max_gain_per_payday = 500\n\n" +
            "[[jobs.tasks]]\n" +
            "id = \"iron\"\n" +
            "type = \"break_block\"\n" +
            "target = \"minecraft:iron_ore\"\n" +
            "gain = 3\n" +
            "natural_only = true\n\n" +
            "[[jobs.tasks]]\n" +
            "id = \"diamond\"\n" +
            "type = \"break_block\"\n" +
            "target = \"minecraft:diamond_ore\"\n" +
            "gain = 4\n" +
            "natural_only = true\n" +
            "# Targets also support tags, e.g. target = \"#minecraft:logs\".\n";

    public static Path path() { return EconomyConfig.directory().resolve("economy_jobs.toml"); }

    /**
     * Read failures become IllegalArgumentException with the path in the message. Validation
     * errors from compile propagate unchanged, so the caller gets either a full registry or an
     * exception.
     */
    public static JobRegistry load(MinecraftServer server) {
        try {
            if (!Files.exists(path())) {
                Files.createDirectories(path().getParent());
                StringBuilder contents = new StringBuilder(
                        "# Predefined System Jobs. Do not remove these!\n");
                for (String[] role : CIVIC_ROLES) contents.append(civicRole(role));
                contents.append("\n# Common Jobs\n").append(DEFAULT);
                String defaults = hierarchical(contents.toString());
                // Compiling the generated text first means bad defaults throw before any file
                // exists; the registry built here is discarded.
                compile(server, defaults);
                // CREATE_NEW throws IOException if the file appeared since the exists check,
                // rather than overwriting it.
                Files.writeString(path(), defaults, StandardOpenOption.CREATE_NEW);
            }
            String raw = Files.readString(path());
            String reordered = categorized(raw);
            JobRegistry candidate = compile(server, reordered);
            // The write happens only after compile succeeded on the regrouped text, so a
            // regrouping that fails validation never replaces the user's file.
            if (!raw.equals(reordered)) Files.writeString(path(), reordered);
            // The migration runs whenever a TASK_BASED miner exists and no miner_example id
            // remains, including after categorized has renamed miner_example to miner.
            JobRegistry.Job miner = candidate.jobs().get("miner");
            if (miner != null && miner.mode() == JobRegistry.Mode.TASK_BASED
                    && !candidate.jobs().containsKey("miner_example")) {
                JobService.get(server).migrateMinerExample();
            }
            return candidate;
        }
        catch (IOException exception) { throw new IllegalArgumentException("Cannot read " + path()
                + ": " + exception.getMessage(), exception); }
    }

    // Sorts job blocks into system and common sections; returns the input unchanged when it cannot be split safely.
    public static String categorized(String raw) {
        // Multi-line strings could hold lines that look like headers or id keys, so line-based
        // splitting is not attempted.
        if (raw.contains("\"\"\"") || raw.contains("'''")) return raw;
        var starts = new ArrayList<Integer>();
        // Only exact [[jobs]] header lines count, not [[jobs.tasks]]. Each block runs to the next
        // header, so a job's task tables stay inside its block.
        Matcher starting = Pattern.compile("(?m)^\\s*\\[\\[jobs]]\\s*$").matcher(raw);
        while (starting.find()) starts.add(starting.start());
        if (starts.isEmpty()) return raw;
        var system = new LinkedHashMap<String, String>();
        var common = new ArrayList<String>();
        var systemIds = new HashSet<String>();
        for (String[] role : CIVIC_ROLES) systemIds.add(role[0]);
        var raws = new ArrayList<String>();
        for (int i = 0; i < starts.size(); i++) {
            int end = i + 1 < starts.size() ? starts.get(i + 1) : raw.length();
            raws.add(raw.substring(starts.get(i), end).strip());
        }
        boolean legacyExample = raws.stream().anyMatch(block ->
                field(block, "id").equals("miner_example") && field(block, "mode").equals("TASK_BASED"));
        boolean hasStaticMiner = raws.stream().anyMatch(block ->
                field(block, "id").equals("miner") && field(block, "mode").equals("STATIC"));
        // The example is adopted only if a TASK_BASED miner_example exists and miner is STATIC or
        // absent. With a STATIC miner plus a TASK_BASED miner_example, the miner block is dropped
        // and the example becomes id "miner", name "Miner". If miner is TASK_BASED, both blocks
        // are kept.
        boolean exampleWasExplicitlyConfigured = legacyExample
                && (hasStaticMiner || raws.stream().noneMatch(block -> field(block, "id").equals("miner")));
        for (String block : raws) {
            String id = field(block, "id");
            // A block without a quoted id cannot be classified, so the whole file is left
            // untouched.
            if (id.isEmpty()) return raw;
            if (exampleWasExplicitlyConfigured && hasStaticMiner && id.equals("miner")) continue;
            if (exampleWasExplicitlyConfigured && id.equals("miner_example")) {
                // Only the first id line and the first name line are rewritten. Any quoted name is
                // replaced, whatever its old text.
                block = block.replaceFirst("(?m)^(\\s*id\\s*=\\s*)[\"']miner_example[\"']", "$1\"miner\"")
                        .replaceFirst("(?m)^(\\s*name\\s*=\\s*)[\"'][^\"']*[\"']", "$1\"Miner\"");
            }
            // Old section marker comments are removed so the rebuilt output holds each marker once
            // instead of piling them up.
            block = block.replaceAll("(?m)^\\s*# (?:Predefined System Jobs\\. Do not remove these!|Common Jobs)\\s*$", "").strip();
            if (systemIds.contains(id)) {
                // A repeated system id would lose a block in the map, so regrouping is abandoned
                // instead.
                if (system.putIfAbsent(id, block) != null) return raw;
            } else common.add(block);
        }
        // With no system jobs and no adoption there is nothing to regroup. A file with only common
        // jobs is therefore never rewritten with section headers.
        if (system.isEmpty() && !exampleWasExplicitlyConfigured) return raw;
        // Text before the first header, such as the hierarchical banner comments, is kept without
        // its old markers.
        String prefix = raw.substring(0, starts.getFirst())
                .replaceAll("(?m)^\\s*# (?:Predefined System Jobs\\. Do not remove these!|Common Jobs)\\s*$", "")
                .strip();
        var result = new StringBuilder();
        if (!prefix.isEmpty()) result.append(prefix).append("\n\n");
        result.append("# Predefined System Jobs. Do not remove these!\n");
        // System blocks follow CIVIC_ROLES order regardless of their order in the file. Deleted
        // roles are not re-added here.
        for (String[] role : CIVIC_ROLES) if (system.containsKey(role[0])) result.append(system.get(role[0])).append("\n\n");
        result.append("# Common Jobs\n");
        // Common jobs keep their order from the file.
        for (String block : common) result.append(block).append("\n\n");
        return result.toString();
    }

    /**
     * Returns the first quoted value of key at a line start, or "" when the key is absent or
     * unquoted. For example, id = 5 yields "". The key goes into the regex unescaped, and a value
     * cannot contain quote characters.
     */
    private static String field(String block, String key) {
        Matcher matcher = Pattern.compile("(?m)^\\s*" + key + "\\s*=\\s*[\"']([^\"']*)[\"']").matcher(block);
        return matcher.find() ? matcher.group(1) : "";
    }

    // Indents job and task tables so the nesting is visible in the file.
    public static String hierarchical(String raw) {
        // Same guard as categorized: multi-line strings would be re-indented line by line.
        if (raw.contains("\"\"\"") || raw.contains("'''")) return raw;
        // These banner lines are prepended on every call. In load it runs once, on freshly
        // generated defaults.
        var out = new StringBuilder(
                "# Job sections contain [[jobs.tasks]] tables.\n"
                        + "# A new [[jobs]] starts the next job; a new [[jobs.tasks]] a new task..\n\n");
        boolean inTask = false;
        // Each line is stripped and re-indented. Job keys and comments get four spaces, lines
        // after a [[jobs.tasks]] get eight until the next [[jobs]], and blank lines stay empty.
        for (String rawLine : raw.split("\\R")) {
            String line = rawLine.strip();
            if (line.equals("[[jobs]]")) {
                // A banner comment goes before every job header so jobs are easy to tell apart.
                inTask = false; out.append("\n# \u2550\u2550 JOB \u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\n").append(line).append('\n');
            } else if (line.equals("[[jobs.tasks]]")) {
                inTask = true; out.append("    ").append(line).append('\n');
            } else out.append(line.isEmpty() ? "" : inTask ? "        " : "    ").append(line).append('\n');
        }
        return out.toString();
    }

    /**
     * TOML parse failures are reported as syntax errors. Every other failure inside a job is
     * rewrapped with the job id. Jobs keep file order, and natural gathers the natural-only
     * targets of all jobs.
     */
    public static JobRegistry compile(MinecraftServer server, String raw) {
        UnmodifiableConfig root;
        try { root = new TomlParser().parse(raw); }
        catch (RuntimeException exception) { throw new IllegalArgumentException("economy_jobs.toml syntax: "
                + exception.getMessage(), exception); }
        // Any top-level key other than jobs is rejected, so a typo like [[job]] fails instead of
        // being ignored.
        keys(root, Set.of("jobs"));
        var jobs = new LinkedHashMap<String, JobRegistry.Job>();
        var natural = new HashSet<Object>();
        for (UnmodifiableConfig item : tables(root, "jobs")) {
            String id = string(item, "id", "");
            try {
                // A missing id defaults to "" and fails this pattern. An id must start with a
                // lowercase letter, digit or underscore, and "unemployed" is reserved.
                if (!id.matches("[a-z0-9_][a-z0-9_.-]*") || id.equals("unemployed"))
                    throw new IllegalArgumentException("invalid/reserved ID");
                keys(item, Set.of("id","name","mode","salary","base_salary","min_salary","max_salary","work_zones","work_biomes",
                        "work_dimensions","job_slots","max_gain_per_payday","tasks","department","tier","appointments"));
                // A missing or misspelled mode makes valueOf throw, and the catch below wraps it
                // with the job id.
                var mode = JobRegistry.Mode.valueOf(string(item, "mode", ""));
                String name = string(item, "name", id);
                if (name.isBlank()) throw new IllegalArgumentException("empty display name");
                long base; long max;
                if (mode == JobRegistry.Mode.STATIC) {
                    for (var key : List.of("base_salary","min_salary","max_salary","tasks","work_zones","work_biomes","work_dimensions","max_gain_per_payday"))
                        if (item.contains(key)) throw new IllegalArgumentException("STATIC cannot use " + key);
                    // STATIC jobs pay a fixed salary, so base and max are equal. A missing salary
                    // gives -1 and fails the check below.
                    base = money(item, "salary", -1L); max = base;
                } else {
                    if (item.contains("salary")) throw new IllegalArgumentException("TASK_BASED cannot use salary");
                    if (item.contains("base_salary") && item.contains("min_salary"))
                        throw new IllegalArgumentException("choose base_salary or min_salary, not both");
                    // min_salary is an alias for base_salary and defaults to 0. max_salary has no
                    // usable default because -1 always fails.
                    base = money(item, item.contains("min_salary") ? "min_salary" : "base_salary", 0L);
                    max = money(item, "max_salary", -1L);
                }
                // base_salary 100 and max_salary 1900 become 10000 and 190000 cents and pass.
                // max_salary 50 would fail.
                if (base < 0 || max < base) throw new IllegalArgumentException("salary/max_salary missing or below base_salary");
                long cap = money(item, "max_gain_per_payday", Long.MAX_VALUE);
                // A non-numeric value fails the cast and is wrapped. The checks reject 0, values
                // above Integer.MAX_VALUE and fractions such as 2.5, whose double differs from its
                // truncated long.
                var slotValue = (Number) item.getOrElse("job_slots", Integer.MAX_VALUE);
                long slotNumber = slotValue.longValue();
                if (slotNumber < 1L || slotNumber > Integer.MAX_VALUE || slotValue.doubleValue() != slotNumber)
                    throw new IllegalArgumentException("job_slots must be a positive integer");
                int slots = (int) slotNumber;
                if ((id.equals("president") || id.equals("central_bank_governor")) && item.contains("job_slots") && slots != 1)
                    throw new IllegalArgumentException("this office must have job_slots = 1");
                // These two offices always get one slot. An explicit different value was already
                // rejected above.
                if (id.equals("president") || id.equals("central_bank_governor")) slots = 1;
                // For civic ids the matching row supplies department, tier and appointments when
                // the file omits them, so trimmed entries keep their authority.
                var builtin = Arrays.stream(CIVIC_ROLES).filter(role -> role[0].equals(id)).findFirst().orElse(null);
                String department = string(item, "department", builtin == null ? "" : builtin[2]);
                if (!department.isEmpty() && !department.matches("[a-z0-9_][a-z0-9_.-]*")) throw new IllegalArgumentException("invalid department ID");
                Object tierRaw = item.get("tier");
                if (tierRaw == null) tierRaw = builtin == null ? "0" : builtin[3];
                int tier;
                // Tier may be a number or text. 2.0 is accepted as 2, while 2.5 or "x" fail
                // intValueExact or the BigDecimal parse.
                try { tier = new BigDecimal(tierRaw.toString()).intValueExact(); }
                catch (RuntimeException exception) { throw new IllegalArgumentException("tier must be a nonnegative integer"); }
                if (tier < 0) throw new IllegalArgumentException("tier must be a nonnegative integer");
                var appointments = JobRegistry.Appointments.valueOf(string(item, "appointments", builtin == null ? "NONE" : builtin[4]));
                // The two top offices must keep a nonzero tier and appointment power beyond NONE
                // and COMMON.
                if ((id.equals("president") || id.equals("central_bank_governor")) && (tier == 0
                        || appointments == JobRegistry.Appointments.NONE || appointments == JobRegistry.Appointments.COMMON))
                    throw new IllegalArgumentException("this office requires protected appointment authority");
                if (appointments == JobRegistry.Appointments.DEPARTMENT && department.isEmpty())
                    throw new IllegalArgumentException("department appointments need a department");
                var authority = new JobRegistry.Authority(department, tier, appointments);
                var zones = strings(item, "work_zones");
                // Zones are checked against the world only when the property integration is
                // available; otherwise they are stored unchecked.
                for (String zone : zones) if (PropertyIntegrations.get().available()) WorkZones.get(server).validate(server, zone);
                var dimensions = new HashSet<ResourceLocation>();
                for (String dimension : strings(item, "work_dimensions")) {
                    ResourceLocation key = ResourceLocation.parse(dimension);
                    // A dimension must match one of the server's loaded levels, not merely parse
                    // as an id.
                    if (server.levelKeys().stream().noneMatch(existing -> existing.location().equals(key)))
                        throw new IllegalArgumentException("unknown dimension " + dimension);
                    dimensions.add(key);
                }
                var biomes = new HashSet<ResourceLocation>();
                var biomeRegistry = server.registryAccess().registryOrThrow(Registries.BIOME);
                for (String biome : strings(item, "work_biomes"))
                    for (var resolved : resolve(biomeRegistry, biome, "biome")) biomes.add(biomeRegistry.getKey(resolved));
                var byType = new HashMap<String, Map<Object, List<JobRegistry.Rule>>>();
                var capabilities = new HashSet<RegionProtectionService.Capability>();
                var ruleIds = new HashSet<String>();
                // STATIC jobs were already barred from having tasks, so only TASK_BASED jobs reach
                // this loop with entries.
                for (UnmodifiableConfig task : tables(item, "tasks")) {
                    keys(task, Set.of("id","type","target","gain","natural_only","required_tool","required_tool_tag","max_gain_per_payday"));
                    var type = TaskTypes.require(string(task, "type", ""));
                    String target = string(task, "target", "");
                    // Without an explicit id, the task id is the type id and the target joined by
                    // a colon.
                    String ruleId = string(task, "id", type.id() + ":" + target);
                    // Task ids only need to be unique within one job, since ruleIds is created per
                    // job.
                    if (ruleId.isBlank() || !ruleIds.add(ruleId)) throw new IllegalArgumentException("duplicate/empty task ID " + ruleId);
                    // money rejects fractions of a cent, and this check also rejects zero, so the
                    // smallest gain is 0.01.
                    long gain = money(task, "gain", 0L); if (gain <= 0) throw new IllegalArgumentException("gain must be positive");
                    // A non-boolean value fails the cast and is reported with the job id.
                    boolean naturalOnly = (boolean) task.getOrElse("natural_only", false);
                    if (naturalOnly && !type.natural()) throw new IllegalArgumentException("natural_only is only supported for break_block");
                    if (task.contains("required_tool") && task.contains("required_tool_tag"))
                        throw new IllegalArgumentException("choose required_tool or required_tool_tag");
                    var tools = new HashSet<Item>();
                    if (task.contains("required_tool")) tools.addAll(resolve(BuiltInRegistries.ITEM, string(task, "required_tool", ""), "item"));
                    if (task.contains("required_tool_tag")) tools.addAll(resolve(BuiltInRegistries.ITEM,
                            "#" + string(task, "required_tool_tag", "").replaceFirst("^#", ""), "item"));
                    // The target is looked up in the registry that matches the task type's target
                    // kind. Tags expand to every member.
                    Set<?> targets = switch (type.target()) {
                        case BLOCK -> resolve(BuiltInRegistries.BLOCK, target, "block");
                        case ITEM -> resolve(BuiltInRegistries.ITEM, target, "item");
                        case ENTITY -> resolve(BuiltInRegistries.ENTITY_TYPE, target, "entity");
                    };
                    var rule = new JobRegistry.Rule(ruleId, gain, money(task, "max_gain_per_payday", Long.MAX_VALUE), naturalOnly, Set.copyOf(tools));
                    // Rules are indexed by type id, then by resolved target. Several tasks hitting
                    // the same target stack their rules in file order.
                    for (Object value : targets) byType.computeIfAbsent(type.id(), key -> new HashMap<>())
                            .computeIfAbsent(value, ignored -> new ArrayList<>()).add(rule);
                    if (naturalOnly) natural.addAll(targets);
                    capabilities.addAll(type.capabilities());
                }
                // The nested maps and lists are copied into immutable forms before the Job is
                // built.
                Map<String, Map<Object, List<JobRegistry.Rule>>> frozen = new HashMap<>();
                byType.forEach((type, targetMap) -> {
                    var copy = new HashMap<Object, List<JobRegistry.Rule>>();
                    targetMap.forEach((value, rules) -> copy.put(value, List.copyOf(rules)));
                    frozen.put(type, Map.copyOf(copy));
                });
                var job = new JobRegistry.Job(id, name, mode, base, max, cap, slots,
                        List.copyOf(zones), Set.copyOf(dimensions), Set.copyOf(biomes), Set.copyOf(capabilities),
                        Map.copyOf(frozen), authority);
                // Duplicate ids are found only after the second block has been fully validated.
                if (jobs.putIfAbsent(id, job) != null) throw new IllegalArgumentException("duplicate job ID");
            } catch (RuntimeException exception) {
                // This wraps every failure with the job's id. An empty id shows as Job ''.
                throw new IllegalArgumentException("Job '" + id + "': " + exception.getMessage(), exception);
            }
        }
        return new JobRegistry(jobs, natural);
    }

    /**
     * Every key must be known, so misspelled options fail loudly instead of being silently
     * ignored.
     */
    private static void keys(UnmodifiableConfig config, Set<String> valid) {
        for (var entry : config.entrySet()) if (!valid.contains(entry.getKey()))
            throw new IllegalArgumentException("unknown argument " + entry.getKey());
    }

    /**
     * Present values must be strings. For example, name = 5 fails rather than being converted.
     */
    private static String string(UnmodifiableConfig config, String key, String fallback) {
        var value = config.get(key);
        if (value == null) return fallback;
        if (value instanceof String text) return text;
        throw new IllegalArgumentException(key + " must be text");
    }

    // Parses a dollar amount into cents.
    private static long money(UnmodifiableConfig config, String key, long fallback) {
        var value = config.get(key);
        if (value == null) return fallback;
        try {
            // "12.34" becomes 1234 and 1500 becomes 150000. "0.005" fails longValueExact,
            // negatives are turned into failures, and absent keys return the fallback untouched.
            long cents = new BigDecimal(value.toString()).movePointRight(2).longValueExact();
            if (cents < 0) throw new ArithmeticException();
            return cents;
        } catch (RuntimeException exception) {
            throw new IllegalArgumentException(key + " must be nonnegative money with at most two decimals and no overflow");
        }
    }

    @SuppressWarnings("unchecked")
    private static List<UnmodifiableConfig> tables(UnmodifiableConfig config, String key) {
        var value = config.get(key);
        if (value == null) return List.of();
        if (!(value instanceof List<?> list) || list.stream().anyMatch(element -> !(element instanceof UnmodifiableConfig)))
            throw new IllegalArgumentException(key + " must be tables");
        return (List<UnmodifiableConfig>) list;
    }

    /**
     * An absent key gives an empty list. Any non-string element rejects the whole value.
     */
    private static List<String> strings(UnmodifiableConfig config, String key) {
        var value = config.get(key);
        if (value == null) return List.of();
        if (!(value instanceof List<?> list) || list.stream().anyMatch(element -> !(element instanceof String)))
            throw new IllegalArgumentException(key + " must be a list of strings");
        return list.stream().map(Object::toString).toList();
    }

    /**
     * A leading # means a tag. ResourceLocation.parse throws on malformed ids, and unknown ids or
     * tags raise errors that name the kind.
     */
    static <T> Set<T> resolve(Registry<T> registry, String raw, String kind) {
        var result = new HashSet<T>();
        if (raw.startsWith("#")) {
            var tag = registry.getTag(TagKey.create(registry.key(), ResourceLocation.parse(raw.substring(1))));
            if (tag.isEmpty()) throw new IllegalArgumentException("unknown " + kind + " tag " + raw);
            tag.get().forEach(holder -> result.add(holder.value()));
        } else {
            ResourceLocation id = ResourceLocation.parse(raw);
            if (!registry.containsKey(id)) throw new IllegalArgumentException("unknown " + kind + " " + raw);
            result.add(registry.get(id));
        }
        // A tag that exists but has no members is also rejected, so the returned set is never
        // empty.
        if (result.isEmpty()) throw new IllegalArgumentException("empty " + kind + " target " + raw);
        return result;
    }

    /**
     * Everything is static; the private constructor stops instantiation.
     */
    private JobsConfig() {}
}
