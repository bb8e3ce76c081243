package com.garverio.app

/**
 * Formats a raw speed value for display, returning the "—" placeholder
 * whenever a reading is missing, not finite, negative, too imprecise
 * (accuracy outside 0..50) or too old (age above 10000 ms or below -5000 ms).
 *
 * The age is computed by the caller and passed in; this function itself reads
 * no clock.
 */
object SpeedReading {
    fun display(speed: Double?, accuracy: Double?, ageMs: Long): String {
        if (speed == null || !speed.isFinite() || speed < 0) return "—"
        if (accuracy == null || !accuracy.isFinite()) return "—"
        if (accuracy > 50 || accuracy < 0) return "—"
        if (ageMs > 10_000 || ageMs < -5_000) return "—"
        // Math.rint rounds halves to even, so 2.5 shows 2 and 3.5 shows 4; values beyond Int range
        // clamp to Int.MAX_VALUE.
        return Math.rint(speed).toInt().toString()
    }
}
