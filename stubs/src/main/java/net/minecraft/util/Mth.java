// Stand-in for Minecraft's net.minecraft.util.Mth, not the real one.
package net.minecraft.util;

/**
 * sin and cos here call Math.sin and Math.cos, and atan2 calls Math.atan2, so results are exact;
 * the game's Mth reads sin and cos from a lookup table and approximates atan2.
 */
public class Mth {
    /** clamp(double) */
    public static double m_14008_(double v, double min, double max) { return v < min ? min : Math.min(v, max); }
    /** clamp(float) */
    public static float m_14036_(float v, float min, float max) { return v < min ? min : Math.min(v, max); }
    /** clamp(int) */
    public static int m_14045_(int v, int min, int max) { return Math.min(Math.max(v, min), max); }
    /** sin (radians) */
    public static float m_14031_(float a) { return (float) Math.sin(a); }
    /** cos (radians) */
    public static float m_14089_(float a) { return (float) Math.cos(a); }
    /** floor(double) */
    public static int m_14107_(double v) { return (int) Math.floor(v); }
    /** floor(float) */
    public static int m_14143_(float v) { return (int) Math.floor(v); }
    /** atan2 */
    public static double m_14136_(double y, double x) { return Math.atan2(y, x); }
    /** lerp(double) */
    public static double m_14139_(double t, double a, double b) { return a + t * (b - a); }
    /** lerp(float) */
    public static float m_14179_(float t, float a, float b) { return a + t * (b - a); }
    /** wrapDegrees(float): into [-180, 180) */
    public static float m_14177_(float deg) { float d = deg % 360.0F; if (d >= 180.0F) d -= 360.0F; if (d < -180.0F) d += 360.0F; return d; }
    /** wrapDegrees(double) */
    /** degreesDifference(from, to): shortest signed turn */
    public static float m_14118_(float from, float to) { return m_14177_(to - from); }
    /** approachDegrees(current, target, maxStep) */
    public static float m_14148_(float current, float target, float step) {
        float diff = m_14118_(current, target);
        return current + m_14036_(diff, -Math.abs(step), Math.abs(step));
    }
}
