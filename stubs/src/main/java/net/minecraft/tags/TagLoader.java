// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.tags;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import org.slf4j.Logger;

/** Reads a registry's tags from data/<namespace>/tags/<registry>/<path>.json of every pack, in pack order ("replace" drops earlier packs' entries). */
public class TagLoader {
    private static final Logger LOGGER = LogUtils.getLogger();

    private record Entry(ResourceLocation id, boolean tag, boolean required) {
        static Entry parse(JsonElement json) {
            JsonObject object = json.isJsonObject() ? json.getAsJsonObject() : null;
            String value = object == null ? json.getAsString() : object.get("id").getAsString();
            boolean required = object == null || !object.has("required") || object.get("required").getAsBoolean();
            return new Entry(ResourceLocation.parse(value.startsWith("#") ? value.substring(1) : value), value.startsWith("#"), required);
        }
    }

    public static <T> Map<TagKey<T>, List<Holder<T>>> loadTagsForRegistry(ResourceManager manager, Registry<T> registry) {
        ResourceLocation registryId = registry.key().location();
        String directory = "tags/" + (registryId.getNamespace().equals("minecraft") ? "" : registryId.getNamespace() + "/") + registryId.getPath();
        Map<ResourceLocation, List<Entry>> files = new LinkedHashMap<>();
        manager.listResourceStacks(directory, file -> file.getPath().endsWith(".json")).forEach((file, stack) -> {
            String path = file.getPath();
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(file.getNamespace(), path.substring(directory.length() + 1, path.length() - 5));
            List<Entry> entries = new ArrayList<>();
            for (Resource resource : stack) {
                try (Reader reader = resource.openAsReader()) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    if (json.has("replace") && json.get("replace").getAsBoolean()) entries.clear();
                    for (JsonElement value : json.getAsJsonArray("values")) entries.add(Entry.parse(value));
                } catch (IOException | RuntimeException failure) {
                    LOGGER.error("Couldn't read tag list {} from {} in data pack {}", id, file, resource.sourcePackId(), failure);
                }
            }
            files.put(id, entries);
        });
        Map<ResourceLocation, List<Holder<T>>> built = new HashMap<>();
        for (ResourceLocation id : files.keySet()) build(id, files, registry, built, new HashSet<>());
        Map<TagKey<T>, List<Holder<T>>> tags = new LinkedHashMap<>();
        built.forEach((id, holders) -> { if (holders != null) tags.put(TagKey.create(registry.key(), id), holders); });
        return tags;
    }

    // A tag's values with its nested tags resolved; null when a required value or tag is missing (or the tags form a cycle).
    private static <T> List<Holder<T>> build(ResourceLocation id, Map<ResourceLocation, List<Entry>> files, Registry<T> registry,
                                             Map<ResourceLocation, List<Holder<T>>> built, Set<ResourceLocation> visiting) {
        if (built.containsKey(id)) return built.get(id);
        List<Entry> entries = files.get(id);
        if (entries == null || !visiting.add(id)) return null;
        Set<Holder<T>> holders = new LinkedHashSet<>();
        List<String> missing = new ArrayList<>();
        for (Entry entry : entries) {
            if (entry.tag()) {
                List<Holder<T>> nested = build(entry.id(), files, registry, built, visiting);
                if (nested != null) holders.addAll(nested);
                else if (entry.required()) missing.add("#" + entry.id());
            } else {
                Optional<Holder.Reference<T>> holder = registry.getHolder(ResourceKey.create(registry.key(), entry.id()));
                if (holder.isPresent()) holders.add(holder.get());
                else if (entry.required()) missing.add(entry.id().toString());
            }
        }
        visiting.remove(id);
        if (!missing.isEmpty()) LOGGER.error("Couldn't load tag {} as it is missing following references: {}", id, String.join(", ", missing));
        List<Holder<T>> result = missing.isEmpty() ? List.copyOf(holders) : null;
        built.put(id, result);
        return result;
    }
}
