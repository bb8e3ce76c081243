package com.garverio.app

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Status text, distances and live order for a drive, derived from each driver's recorded progress.
 */
object DriveStatus {

    /** True once the car has passed a gate or completed a lap. */
    fun started(p: LapProgress?): Boolean = p != null && (p.next > 0 || p.laps > 0)

    /**
     * `now`, when given, lets a started car whose recorded start still lies ahead read as ready
     * and waiting for GO.
     */
    fun describe(route: DriveRoute, p: LapProgress?, now: Long? = null): String {
        // A null progress and a progress with no gate passed and no lap completed both count as
        // not started.
        if (p == null || !started(p)) return "Not started · cross START to begin"
        p.finishedAt?.let {
            val word = if (route.isTrack) "Complete" else "Arrived"
            // A missing start time gives zero elapsed time, so this shows "0:00".
            return "$word · ${clock(it - (p.startedAt ?: it))}"
        }
        // This branch only applies when `now` is given and the recorded start time is still in the
        // future.
        now?.let { n -> p.startedAt?.let { if (n < it) return "Ready · wait for GO" } }
        // The last gate is the finish, so any next index at or beyond it reads as FINISH.
        val next = if (p.next >= route.gates.size - 1) "FINISH"
                   else if (route.isTrack) "CP${p.next}" else "VIA ${p.next}"
        return if (route.isTrack) {
            // Capped so a car whose final lap is counted but whose finish is not yet recorded
            // shows "Lap 3 of 3", never "Lap 4 of 3".
            val lap = (p.laps + 1).coerceAtMost(route.laps)
            "Lap $lap of ${route.laps} · next $next"
        } else "On route · next $next"
    }

    /** Elapsed drive time, whole seconds, h:mm:ss once it crosses the hour. */
    fun clock(ms: Long): String {
        // Negative spans clamp to zero. For example, 3725000 ms gives "1:02:05" and 65000 ms gives
        // "1:05".
        val s = (ms / 1000).coerceAtLeast(0)
        return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60)
        else "%d:%02d".format(s / 60, s % 60)
    }

    /**
     * Under 1 km the value rounds to 10 m, so 994 gives "990 m" and 996 gives "1000 m". From 1 km
     * up, 1234 gives "1.2 km".
     */
    fun distance(m: Double): String = if (m < 1000) "${(m / 10).roundToInt() * 10} m"
                                      else "%.1f km".format(m / 1000)

    // --- distance along the course -----------------------------------------------

    fun metres(a: Geo, b: Geo): Double {
        // Haversine formula using the mean Earth radius in metres.
        val r = 6371000.0
        val dLat = (b.lat - a.lat) * Math.PI / 180
        val dLng = (b.lng - a.lng) * Math.PI / 180
        val h = sin(dLat / 2).pow(2) +
                cos(a.lat * Math.PI / 180) * cos(b.lat * Math.PI / 180) * sin(dLng / 2).pow(2)
        // The cap stops rounding error from pushing asin past its domain, which would give NaN.
        return 2 * r * asin(sqrt(h.coerceAtMost(1.0)))
    }

    /** Precomputed route geometry: cumulative distance to every point, and which vertex each gate is nearest to. */
    private class Course(route: DriveRoute) {
        val points = route.points
        val cumulative = DoubleArray(points.size)
        val length: Double
        val gateIndex = IntArray(route.gates.size)
        init {
            for (i in 1 until points.size)
                cumulative[i] = cumulative[i - 1] + metres(points[i - 1], points[i])
            // With no points the length is zero, so remaining() returns null.
            length = cumulative.lastOrNull() ?: 0.0
            // The first gate maps to the first point and the last gate to the last point; every
            // other gate maps to the nearest vertex at or after the previous gate's vertex.
            var cursor = 0
            // The gate search never starts before the previous gate's vertex, so gate positions
            // along the course never decrease.
            gateIndex.indices.forEach { i ->
                gateIndex[i] = if (points.isEmpty()) 0
                               else if (i == 0) 0
                               else if (i == route.gates.lastIndex) points.lastIndex
                               else if (cursor > points.lastIndex) cursor
                               else (cursor..points.lastIndex).minBy { metres(points[it], route.gates[i]) }
                cursor = gateIndex[i]
            }
        }

        /** Where on course a position sits: local flat-earth projection onto the nearest segment
         *  within [a, b], so the answer is continuous rather than snapping to vertices. */
        fun along(p: Geo, a: Int, b: Int): Double {
            if (b <= a) return cumulative[a]
            // Equals 6371000 × π / 180, matching the radius used in metres().
            val m = 111194.92664455874  // metres per degree of latitude
            val k = m * cos(p.lat * Math.PI / 180)  // east metres per degree of longitude
            var bestDist = Double.MAX_VALUE; var bestAt = cumulative[a]
            for (i in a until b) {
                val ax = (points[i].lng - p.lng) * k; val ay = (points[i].lat - p.lat) * m
                val bx = (points[i + 1].lng - p.lng) * k; val by = (points[i + 1].lat - p.lat) * m
                val dx = bx - ax; val dy = by - ay
                val len2 = dx * dx + dy * dy
                // t is the projection clamped onto the segment. A zero-length segment uses its
                // start.
                val t = if (len2 == 0.0) 0.0 else (-(ax * dx + ay * dy) / len2).coerceIn(0.0, 1.0)
                val d = hypot(ax + t * dx, ay + t * dy)
                if (d < bestDist) { bestDist = d; bestAt = cumulative[i] + t * (cumulative[i + 1] - cumulative[i]) }
            }
            return bestAt
        }
    }

    /**
     * Metres of course left to drive, following the route geometry. Zero once finished; null
     * when the course has no length or fewer than two gates.
     */
    fun remaining(route: DriveRoute, d: Driver): Double? = remaining(route, d, Course(route))

    private fun remaining(route: DriveRoute, d: Driver, course: Course): Double? {
        val p = d.progress
        if (p?.finishedAt != null) return 0.0
        // Null means no progress can be measured, and ranked() sorts these cars last within their
        // group.
        if (course.length <= 0 || course.gateIndex.size < 2) return null
        val at = d.point
        // Not started: a point-to-point route measures from the current position, otherwise
        // the full distance of all laps.
        if (p == null || !started(p)) return when {
            route.isTrack -> route.laps * course.length
            at != null -> course.length - course.along(at, 0, course.points.lastIndex)
            else -> route.laps * course.length
        }
        // Clamped so that next - 1 and next are both valid gate indices.
        val next = p.next.coerceIn(1, course.gateIndex.lastIndex)
        val passedAt = if (at != null) course.along(at, course.gateIndex[next - 1], course.gateIndex[next])
                       else course.cumulative[course.gateIndex[next - 1]]
        // Laps still to run after the one in progress, plus the rest of the current lap.
        val remainingLaps = (route.laps - p.laps - 1).coerceAtLeast(0)
        // For example, with 3 laps, 1 done, a 2000 m course and passedAt 500, the result is 2000 +
        // 1500 = 3500.
        return remainingLaps * course.length + (course.length - passedAt)
    }

    // --- live order --------------------------------------------------------------

    /**
     * A row of the live order: the driver, their position (null for demo and unstarted cars)
     * and the distance remaining.
     */
    data class Entry(val driver: Driver, val position: Int?, val remaining: Double?)

    fun ranked(route: DriveRoute, players: List<Driver>): List<Entry> {
        val course = Course(route)  // built once, not per comparison
        /**
         * At least 1, so the laps term still counts when there is only one gate.
         */
        val gates = (route.gates.size - 1).coerceAtLeast(1)
        /**
         * Ties break in this order: elapsed time (0 when unfinished), remaining distance, most
         * gates passed, then the earliest passedAt.
         */
        return players
            .map { it to remaining(route, it, course) }
            .sortedWith(
                compareBy<Pair<Driver, Double?>>(
                    // Finished cars first, ordered by elapsed time, then started real cars,
                    // then everyone else.
                    { (d, _) -> when { d.progress?.finishedAt != null -> 0; started(d.progress) && !d.demo -> 1; else -> 2 } },
                    { (d, _) -> d.progress?.let { p -> p.finishedAt?.let { it - (p.startedAt ?: it) } } ?: 0L },
                    { (_, r) -> r ?: Double.MAX_VALUE },
                    { (d, _) -> -((d.progress?.laps ?: 0) * gates + (d.progress?.next ?: 0)) },
                    { (d, _) -> d.progress?.passedAt ?: Long.MAX_VALUE } ))
            .let { sorted ->
                var n = 0
                // Positions count only started real cars, so numbering is consecutive with no
                // gaps.
                sorted.map { (d, r) -> Entry(d, if (d.demo || !started(d.progress)) null else ++n, r) }
            }
    }

    /**
     * Drivers of [ranked] that hold a position, in order; demo and unstarted cars are dropped.
     */
    fun standings(route: DriveRoute, players: List<Driver>): List<Driver> =
        ranked(route, players).filter { it.position != null }.map { it.driver }
}
