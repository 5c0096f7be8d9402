// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

/** The server's data packs, each a folder holding data/<namespace>/...; later packs override earlier ones. */
public class MultiPackResourceManager implements ResourceManager {
    private final Map<String, Path> packs;

    public MultiPackResourceManager(Map<String, Path> packs) {
        this.packs = new LinkedHashMap<>(packs);
    }

    /** The last pack's file for each location. */
    @Override
    public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> found = new TreeMap<>();
        listResourceStacks(path, filter).forEach((location, stack) -> found.put(location, stack.get(stack.size() - 1)));
        return found;
    }

    /** Every pack's file for each location, in pack order. */
    @Override
    public Map<ResourceLocation, List<Resource>> listResourceStacks(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, List<Resource>> found = new TreeMap<>();
        packs.forEach((id, root) -> {
            Path data = root.resolve("data");
            if (!Files.isDirectory(data)) return;
            try (Stream<Path> namespaces = Files.list(data)) {
                for (Path namespace : namespaces.toList()) {
                    Path folder = namespace.resolve(path);
                    if (!Files.isDirectory(folder)) continue;
                    try (Stream<Path> files = Files.walk(folder)) {
                        // Every regular file is listed here, .mcmeta files included; the game
                        // treats a file ending in .mcmeta as metadata of the resource beside it
                        // and leaves it out of these lists.
                        files.filter(Files::isRegularFile).forEach(file -> {
                            String relative = namespace.relativize(file).toString().replace('\\', '/');
                            ResourceLocation location = ResourceLocation.tryParse(namespace.getFileName().toString().replace("/", "") + ":" + relative);
                            if (location != null && filter.test(location)) found.computeIfAbsent(location, k -> new ArrayList<>()).add(new Resource(id, file));
                        });
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        return found;
    }
}
