/*
 * Checks DriveMap's tile loading and navigation. One test draws a 100-pixel map at a fixed centre
 * until its tile reaches the app's tile cache, then counts server requests. The other drags the
 * host screen's map and presses its zoom buttons.
 */
package com.garverio.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MapTest {
    @Test fun tilesAreFetchedOnceThenDrawn() {
        launch()
        // At zoom 12 this point falls in slippy-map tile x 3768, y 2457; for example x = (151.21 +
        // 180) / 360 × 4096 ≈ 3768.4.
        val map = DriveMap(app()).apply { renderer.center = Geo(-33.86, 151.21); renderer.zoom = 12; layout(0, 0, 100, 100) }
        val canvas = Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888))
        // Two draws before the tile arrives and one after, with a single logged request, show that
        // repeated draws do not fetch again.
        map.draw(canvas); map.draw(canvas)
        until { app().tiles.get(12, 3768, 2457) != null }
        map.draw(canvas)
        assertEquals(1, StandIn.requests("/tiles/12/3768/2457.png"))
        assertTrue(shadowOf(canvas).description, "Bitmap" in shadowOf(canvas).description)
    }

    @Test fun dragPansAndButtonsZoom() {
        val activity = host(); val map = activity.screen().one<DriveMap>(); val before = map.renderer.center
        map.touch(MotionEvent.ACTION_DOWN, 200f, 100f); map.touch(MotionEvent.ACTION_MOVE, 100f, 100f); map.touch(MotionEvent.ACTION_UP, 100f, 100f)
        assertTrue(map.renderer.center.lng > before.lng)
        assertFalse(map.renderer.autoFit)
        activity.screen().click("Zoom in"); assertEquals(14, map.renderer.zoom)
        // Twenty presses stop at zoom 3, so the renderer holds a lower bound there.
        repeat(20) { activity.screen().click("Zoom out") }; assertEquals(3, map.renderer.zoom)
    }
}
