/*
 * Plain JUnit checks of DriveStatus and SpeedReading on a three-point route along the equator. The
 * route is used once as a three-lap track and once as a one-way convoy, with drivers built bare
 * around an id, a point, a demo flag and progress.
 */
package com.garverio.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The rules that the session screen and the dashboard show. */
class RulesTest {
    /**
     * Points 0.01° apart on the equator are about 1112 m apart, so a to c is the 2224 m that both
     * routes carry.
     */
    private val a = Geo(0.0, 0.0); private val b = Geo(0.0, 0.01); private val c = Geo(0.0, 0.02)
    private val track = DriveRoute("Ring", 2224.0, 160.0, listOf(a, b, c), mode = "track", laps = 3)
    private val convoy = DriveRoute("Run", 2224.0, 160.0, listOf(a, b, c))
    private fun driver(id: String, progress: LapProgress?, point: Geo? = null, demo: Boolean = false) = Driver(id, id, "#fff", point, null, null, 0, demo, progress)

    @Test fun describeFollowsTheLapsAndTheCountdown() {
        assertEquals("Not started · cross START to begin", DriveStatus.describe(track, LapProgress(0, 0, null, null)))
        // The third progress value acts as the GO time: 4000 is before 5000, so the status reads
        // Ready, and at 6000 the lap has begun.
        assertEquals("Ready · wait for GO", DriveStatus.describe(track, LapProgress(0, 1, 5000, null), now = 4000))
        assertEquals("Lap 1 of 3 · next CP1", DriveStatus.describe(track, LapProgress(0, 1, 5000, null), now = 6000))
        assertEquals("Lap 3 of 3 · next FINISH", DriveStatus.describe(track, LapProgress(3, 2, 0, null)))
        assertEquals("On route · next VIA 1", DriveStatus.describe(convoy, LapProgress(0, 1, 0, null)))
        // The time shown is the fourth value minus the third: 3,666,000 − 1000 = 3,665,000 ms,
        // which is 1:01:05.
        assertEquals("Complete · 1:01:05", DriveStatus.describe(track, LapProgress(3, 1, 1000, 3_666_000)))
    }

    @Test fun remainingCountsLapsStillToRun() {
        val lap = DriveStatus.remaining(track, driver("x", null))!! / 3
        assertEquals(2224.0, lap, 2.0)
        // At lng 0.015 with c next, a quarter of a lap is left, plus two whole laps, giving 2.25
        // laps.
        assertEquals(lap * 2.25, DriveStatus.remaining(track, driver("x", LapProgress(0, 2, 0, null), point = Geo(0.0, 0.015)))!!, 2.0)
        assertEquals(lap / 2, DriveStatus.remaining(convoy, driver("x", null, point = Geo(0.0, 0.01)))!!, 2.0)
        assertEquals(0.0, DriveStatus.remaining(track, driver("x", LapProgress(3, 1, 0, 9)))!!, 0.0)
        assertNull(DriveStatus.remaining(convoy.copy(points = listOf(a)), driver("x", null)))
    }

    @Test fun rankedPutsFinishersByTimeThenTheNearestAndNumbersOnlyStartedRealCars() {
        val order = DriveStatus.ranked(convoy, listOf(
            driver("idle", null, point = b), driver("demo", LapProgress(0, 2, 0, null), point = c, demo = true),
            driver("behind", LapProgress(0, 1, 0, null), point = a), driver("ahead", LapProgress(0, 2, 0, null), point = c),
            driver("slow", LapProgress(1, 1, 0, 90_000)), driver("fast", LapProgress(1, 1, 1000, 60_000))))
        // fast ranks above slow on 59 s against 90 s, and ahead, with the later next stop, beats
        // behind. The demo car and the idle one get no number.
        assertEquals(listOf("fast", "slow", "ahead", "behind", "demo", "idle"), order.map { it.driver.id })
        assertEquals(listOf(1, 2, 3, 4, null, null), order.map { it.position })
    }

    @Test fun distanceClockAndSpeedFormats() {
        // Below a kilometre the metres round to tens, so 996 shows as 1000 m rather than switching
        // to km.
        assertEquals(listOf("990 m", "1000 m", "1.2 km"), listOf(994.0, 996.0, 1234.0).map(DriveStatus::distance))
        assertEquals(listOf("0:00", "1:05", "1:02:05"), listOf(-5000L, 65_000L, 3_725_000L).map(DriveStatus::clock))
        assertEquals("36", SpeedReading.display(36.4, 5.0, 1000))
        assertEquals("2", SpeedReading.display(2.5, 5.0, 0))
        assertEquals(listOf("—", "—", "—"), listOf(SpeedReading.display(36.0, 51.0, 0), SpeedReading.display(36.0, 5.0, 10_001),
            SpeedReading.display(-1.0, 5.0, 0)))
    }
}
