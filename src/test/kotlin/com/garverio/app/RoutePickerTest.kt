/*
 * Exercises the route dialog opened from the host screen's Route button. picker opens it, finds
 * the dialog's DriveMap and taps each given x at y 100, so taps further right land further east.
 * The tests then set loop mode, manage saved plans, reorder stops, hand stops to a navigation app
 * and search for places. Search results are read back from the view tree by position, and the
 * server's log shows whether a search was sent.
 */
package com.garverio.app

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RoutePickerTest {
    private fun picker(vararg xs: Float): Pair<View, DriveMap> {
        host().screen().click("Route")
        val view = dialog().window!!.decorView; val map = view.one<DriveMap>()
        xs.forEach { map.tap(it, 100f) }
        return view to map
    }

    @Test fun tappedLoopIsSetOnTheSession() {
        val (view, map) = picker(20f, 150f, 90f)
        view.click("A to B")
        // Three taps in loop mode give two via stops, and the route built from them has four
        // controls that start and end on the same point.
        assertTrue(map.renderer.selectedLoop); assertEquals(2, map.renderer.selectedVia.size)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        until { app().store.session?.route != null }
        val route = app().store.session!!.route!!
        assertTrue(route.isTrack); assertEquals(4, route.controls.size); assertEquals(route.controls.first(), route.controls.last())
        assertTrue(app().store.prefs.getString("recent", "")!!.contains("\"loop\":true"))
    }

    @Test fun plansSaveLoadRenameFavouriteAndDelete() {
        val (view, map) = picker(20f, 150f)
        // Plan rows end in " stops" and begin with a name or a star, so rows starting with a digit
        // are skipped.
        fun plans() = view.texts().filter { it.endsWith(" stops") && !it[0].isDigit() }
        view.type("Plan name", "Hills"); view.click("Save")
        assertEquals(listOf("Hills · 2 stops"), plans())
        // Loading the saved two-stop plan drops the third tap, so no via stop remains.
        map.tap(200f, 100f); view.click("Load")
        assertEquals(null, map.renderer.selectedVia.firstOrNull())
        view.type("Plan name", "Coast"); view.click("Rename"); view.click("Favourite")
        assertEquals(listOf("★ Coast · 2 stops"), plans())
        view.click("All plans"); assertEquals(listOf("★ Coast · 2 stops"), plans())
        view.click("Delete")
        assertEquals(emptyList<String>(), plans()); assertEquals("[]", app().store.prefs.getString("plans", ""))
    }

    @Test fun optimizeUncrossesTheInnerStopsOnce() {
        // Taps give start 20, vias 300 then 100, and finish 380, so the inner pair runs backwards
        // until Optimize swaps it.
        val (view, map) = picker(20f, 300f, 100f, 380f)
        view.click("Optimize")
        assertTrue(map.renderer.selectedVia[0].lng < map.renderer.selectedVia[1].lng)
        assertFalse(view.find("Optimize").isEnabled)
    }

    @Test fun openNavigationCarriesTheStopsInOrder() {
        val (view, map) = picker(20f, 150f)
        view.click("Open in navigation")
        val intent = shadowOf(app()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // Each path segment after the second is one stop written as lat,lng, start first and then
        // finish.
        assertEquals(listOf(map.renderer.selectedStart, map.renderer.selectedFinish).map { "${it!!.lat},${it.lng}" }, intent.data!!.pathSegments.drop(2))
    }

    @Test fun searchListsNearestFirstAndAPickAppendsAStop() {
        val (view, map) = picker()
        view.click("Search a place")
        val search = dialog().window!!.decorView
        search.one<EditText>().setText("ri")
        // Half a second of looper time passes before the results are awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        val matches = (search.one<EditText>().parent as ViewGroup).getChildAt(2) as ViewGroup
        until { matches.childCount > 0 }
        val km = matches.texts().map { it.substringAfterLast("· ").removeSuffix(" km").toDouble() }
        // Distances are parsed from each row's text after the last "· ", so the five rows must
        // read in ascending km.
        assertEquals(5, km.size); assertEquals(km.sorted(), km); assertEquals("Ayala Triangle Gardens · 2.2 km", matches.texts()[0])
        matches.getChildAt(0).performClick()
        assertEquals(Geo(14.5573, 121.0244), map.renderer.selectedStart)
    }

    @Test fun oneLetterShowsAHintAndCallsNothing() {
        // The count of logged /search requests before typing, which must not change.
        val (view, _) = picker(); val searches = StandIn.requests("/search")
        view.click("Search a place")
        val search = dialog().window!!.decorView
        search.one<EditText>().setText("R")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue("Type at least two letters" in search.texts()); assertEquals(searches, StandIn.requests("/search"))
    }
}
