// Stand-in for Minecraft's net.minecraft.util.RandomSource, not the real one.
package net.minecraft.util;

import java.util.Random;

/**
 * Offers five methods over java.util.Random, while Minecraft's interface also has fork,
 * nextGaussian and more.
 */
public interface RandomSource {
    /** nextDouble in [0, 1) */
    double m_188500_();
    /** nextFloat in [0, 1) */
    float m_188501_();
    /** nextInt(bound) */
    int m_188503_(int bound);
    /** nextBoolean */
    boolean m_188499_();
    /** setSeed */
    void m_188584_(long seed);

    /** create() */
    static RandomSource m_216327_() { return m_216335_(new Random().nextLong()); }
    /** create(seed) */
    static RandomSource m_216335_(long seed) {
        Random r = new Random(seed);
        return new RandomSource() {
            public double m_188500_() { return r.nextDouble(); }
            public float m_188501_() { return r.nextFloat(); }
            public int m_188503_(int bound) { return r.nextInt(bound); }
            public boolean m_188499_() { return r.nextBoolean(); }
            public void m_188584_(long s) { r.setSeed(s); }
        };
    }
}
