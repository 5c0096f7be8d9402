// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public class SoundType {
    public static final SoundType WOOD = of("wood", 1.0F, 1.0F);
    public static final SoundType STONE = of("stone", 1.0F, 1.0F);
    public static final SoundType METAL = of("metal", 1.0F, 1.5F);
    public static final SoundType CROP = of("crop", 1.0F, 1.0F);
    public static final SoundType ANVIL = of("anvil", 0.3F, 1.0F);
    public static final SoundType BONE_BLOCK = of("bone_block", 1.0F, 1.0F);

    public final float volume;
    public final float pitch;
    private final SoundEvent breakSound, stepSound, placeSound, hitSound, fallSound;

    public SoundType(float volume, float pitch, SoundEvent breakSound, SoundEvent stepSound, SoundEvent placeSound,
                     SoundEvent hitSound, SoundEvent fallSound) {
        this.volume = volume; this.pitch = pitch; this.breakSound = breakSound; this.stepSound = stepSound;
        this.placeSound = placeSound; this.hitSound = hitSound; this.fallSound = fallSound;
    }

    /**
     * Builds all five events as block.name.action; for CROP this differs from Minecraft, whose
     * crop step, hit and fall sounds are the grass ones.
     */
    private static SoundType of(String name, float volume, float pitch) {
        return new SoundType(volume, pitch, event(name, "break"), event(name, "step"), event(name, "place"),
                event(name, "hit"), event(name, "fall"));
    }
    private static SoundEvent event(String name, String action) {
        return SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace("block." + name + "." + action));
    }

    public float getVolume() { return volume; }
    public float getPitch() { return pitch; }
    public SoundEvent getBreakSound() { return breakSound; }
    public SoundEvent getStepSound() { return stepSound; }
    public SoundEvent getPlaceSound() { return placeSound; }
    public SoundEvent getHitSound() { return hitSound; }
    public SoundEvent getFallSound() { return fallSound; }
}
