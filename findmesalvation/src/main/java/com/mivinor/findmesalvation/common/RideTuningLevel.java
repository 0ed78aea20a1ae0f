package com.mivinor.findmesalvation.common;

/** Human-readable movement tuning level with its scale factor. */
public enum RideTuningLevel {
    /**
     * Speed and turn rates are multiplied by the scale and tick counts divided by it, so SLOW
     * makes everything slower and longer.
     */
    SLOW(0.78F),
    STANDARD(1F),
    FAST(1.25F);

    private final float scale;

    RideTuningLevel(float scale) {
        this.scale = scale;
    }

    public float scale() {
        return scale;
    }
}
