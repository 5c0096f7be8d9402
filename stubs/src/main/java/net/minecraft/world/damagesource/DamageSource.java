// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.world.damagesource;

import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;

/** Stand-in without damage types: what dealt the damage and who caused it. */
public class DamageSource {
    @Nullable private final Entity directEntity;
    @Nullable private final Entity causingEntity;

    public DamageSource(@Nullable Entity directEntity, @Nullable Entity causingEntity) {
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    public DamageSource(@Nullable Entity entity) { this(entity, entity); }

    @Nullable public Entity getEntity() { return causingEntity; }
    @Nullable public Entity getDirectEntity() { return directEntity; }
    public boolean isDirect() { return causingEntity == directEntity; }

    /**
     * The game prints the damage type's message id here, not the entities.
     */
    @Override public String toString() { return "DamageSource (" + directEntity + ", " + causingEntity + ")"; }
}
