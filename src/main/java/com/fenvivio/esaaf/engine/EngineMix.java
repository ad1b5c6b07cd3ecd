package com.fenvivio.esaaf.engine;

/** صيغة خلط صوت المحرك: معدّل النغمة (أعلى = أسرع) + مستوى الصوت. */
public final class EngineMix {
    private EngineMix() {}

    private static float clamp(double v, double lo, double hi) {
        return (float) Math.max(lo, Math.min(hi, v));
    }

    /** مستوى صوت المحرك الخامل — يخفت سريعاً مع السرعة. */
    public static float idleGain(double carSpeed, double maxSpeed) {
        // Fades to zero at 8% of top speed; with top speed 100, speed 4 gives 0.5. Math.max(1,
        // ...) avoids division by zero.
        return clamp(1.0 - (carSpeed / Math.max(1, maxSpeed)) / 0.08, 0, 1);
    }

    /** مستوى الدوران (سرعة) — يظهر مع أول حركة ويزداد بثبات. */
    public static float driveGain(double carSpeed, double maxSpeed) {
        double f = carSpeed / Math.max(1, maxSpeed);
        // بداية مضمونة: حتى سرعة خفيفة (≈2%) تعطي صوتاً مسموعاً
        return (float) (Math.max(0, Math.min(1, f / 0.02)) * (0.55 + f * 0.45));
    }

    /** معدّل نغمة الدوران حسب السرعة: من 0.85 (بطيء) حتى 1.25 (سريع). */
    public static float driveRate(double carSpeed, double maxSpeed) {
        double f = carSpeed / Math.max(1, maxSpeed);
        return (float) (0.85 + 0.4 * Math.max(0, Math.min(1, f)));
    }

    /** عامل التخميد حسب مستوى التخميد (0، 1، 2) والصافرة. */
    public static float duckFactor(int duckMode, boolean sirenOn) {
        // Full ducking with the siren on gives 0.25 × 0.7 = 0.175.
        float t = duckMode == 2 ? 0.25f : (duckMode == 1 ? 0.85f : 1f);
        float b = sirenOn ? 0.7f : 1f;
        return t * b;
    }

    public static float revRate(float intensity) { return 0.9f + 0.4f * intensity; }
    /**
     * Ranges from 0.45 at intensity 0 to 0.75 at intensity 1.
     */
    public static float revVol(float intensity)  { return (0.6f + 0.4f * intensity) * 0.75f; }
}
