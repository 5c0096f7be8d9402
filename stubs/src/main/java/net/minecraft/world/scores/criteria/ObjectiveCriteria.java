// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.world.scores.criteria;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public class ObjectiveCriteria {
    private static final Map<String, ObjectiveCriteria> CRITERIA_CACHE = new HashMap<>();
    public static final ObjectiveCriteria DUMMY = new ObjectiveCriteria("dummy");
    private final String name;
    private final boolean readOnly;
    private final RenderType renderType;

    public ObjectiveCriteria(String name) { this(name, false, RenderType.INTEGER); }

    protected ObjectiveCriteria(String name, boolean readOnly, RenderType renderType) {
        this.name = name;
        this.readOnly = readOnly;
        this.renderType = renderType;
        synchronized (CRITERIA_CACHE) { CRITERIA_CACHE.put(name, this); }
    }

    /** Named criteria, or a statistic criterion "type:stat" (only the custom statistics exist here), created once and kept. */
    public static Optional<ObjectiveCriteria> byName(String name) {
        synchronized (CRITERIA_CACHE) {
            ObjectiveCriteria known = CRITERIA_CACHE.get(name);
            if (known != null) return Optional.of(known);
            int colon = name.indexOf(':');
            if (colon < 0 || !"minecraft.custom".equals(name.substring(0, colon))) return Optional.empty();
            String stat = name.substring(colon + 1);
            int dot = stat.indexOf('.');
            // Any well-formed id is accepted; Minecraft also requires the statistic to exist in
            // its stat type's registry.
            if (ResourceLocation.tryParse(dot < 0 ? stat : stat.substring(0, dot) + ":" + stat.substring(dot + 1)) == null) return Optional.empty();
            return Optional.of(new ObjectiveCriteria(name));
        }
    }

    public String getName() { return name; }

    public boolean isReadOnly() { return readOnly; }

    public RenderType getDefaultRenderType() { return renderType; }

    public enum RenderType {
        INTEGER("integer"), HEARTS("hearts");

        private final String id;

        RenderType(String id) { this.id = id; }

        public String getId() { return id; }

        public static RenderType byId(String id) {
            for (RenderType type : values()) if (type.id.equals(id)) return type;
            return INTEGER;
        }
    }
}
