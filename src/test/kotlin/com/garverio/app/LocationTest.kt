/*
 * Drives location handling end to end under Robolectric: fix builds a GPS reading, hands it to the
 * shadow LocationManager and runs the main looper so listeners see it. The first test starts
 * LocationService, sends one fix and waits until the store's first player comes back with
 * progress, point and speed, then checks the sharing text. The second taps Centre and checks that
 * the map renderer follows the fix. Each test grants fine location before the service starts or
 * Centre is tapped.
 */
package com.garverio.app

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationTest {
    private val start = Geo(14.55, 121.02)
    /**
     * Speed 10 m/s is 36 km/h (10 × 3.6), the figure the first test expects, and accuracy 5 gives
     * its "±5 m" text.
     */
    private fun fix(at: Geo) = shadowOf(app().getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
        latitude = at.lat; longitude = at.lng; accuracy = 5f; speed = 10f; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }).also { shadowOf(Looper.getMainLooper()).idle() }

    @Test fun sharedFixReachesTheServerAndComesBackAsPointAndProgress() {
        val screen = host().screen(); val store = app().store
        route(start, Geo(14.56, 121.03))
        shadowOf(app()).grantPermissions(ACCESS_FINE_LOCATION)
        Robolectric.buildService(LocationService::class.java).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        fix(start)
        until { store.session!!.players[0].progress?.next == 1 }
        val me = store.session!!.players[0]
        assertEquals(start, me.point); assertEquals(36.0, me.speed!!, 0.01)
        assertTrue(screen.texts().toString(), "Stop sharing" in screen.texts() && "36 km/h · GPS active · ±5 m" in screen.texts())
    }

    @Test fun centreMovesTheMapToTheFix() {
        val activity = host(); val map = activity.screen().one<DriveMap>()
        shadowOf(app()).grantPermissions(ACCESS_FINE_LOCATION)
        activity.screen().click("Centre")
        fix(start)
        assertEquals(start, map.renderer.center); assertEquals(start, map.renderer.devicePoint); assertEquals(16, map.renderer.zoom)
    }
}
