// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.util;

import java.util.Random;

/**
 * Only basic draws exist here; the game's RandomSource also offers fork, nextGaussian,
 * nextIntBetweenInclusive and more.
 */
public interface RandomSource {
    static RandomSource create() { return create(new Random().nextLong()); }

    /** A source backed by java.util.Random (the same LCG as the game's legacy source). */
    static RandomSource create(long seed) {
        Random random = new Random(seed);
        return new RandomSource() {
            @Override public void setSeed(long newSeed) { random.setSeed(newSeed); }
            @Override public int nextInt() { return random.nextInt(); }
            @Override public int nextInt(int bound) { return random.nextInt(bound); }
            @Override public long nextLong() { return random.nextLong(); }
            @Override public boolean nextBoolean() { return random.nextBoolean(); }
            @Override public float nextFloat() { return random.nextFloat(); }
            @Override public double nextDouble() { return random.nextDouble(); }
        };
    }

    void setSeed(long seed);
    int nextInt();
    int nextInt(int bound);
    long nextLong();
    boolean nextBoolean();
    float nextFloat();
    double nextDouble();
}
