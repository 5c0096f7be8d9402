/*
 * Lists every item entity lying in the overworld as a "count id" string, such as "1
 * kuronomics:vending_machine", so the block tests can compare what breaking or picking up a
 * machine left behind against a plain list.
 */
package de.norvovex.kuronomics.block;

import de.norvovex.kuronomics.TestServer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.item.ItemEntity;

/** What broken or picked-up blocks leave in the world, for the block tests. */
final class Drops {
    private Drops() {}

    /** The item stacks lying in the world, as "count id". */
    static List<String> dropped(TestServer test) {
        // Reads the entities inside test.call, on the server. The list keeps the level's own
        // iteration order, and callers compare that order as it is.
        return test.call(() -> {
            List<String> stacks = new ArrayList<>();
            test.server().overworld().getAllEntities().forEach(entity -> {
                if (entity instanceof ItemEntity item) stacks.add(item.getItem().getCount() + " " + BuiltInRegistries.ITEM.getKey(item.getItem().getItem()));
            });
            return stacks;
        });
    }
}
