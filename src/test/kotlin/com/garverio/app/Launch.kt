/*
 * Drives the app under Robolectric as a user would, against the server reached through StandIn,
 * and prints what each screen shows instead of asserting. phone covers the welcome screen,
 * hosting, a second player, the route picker with place search and navigation, starting, sharing
 * location, centring and map tiles. car prints the car template and the text drawn on its surface.
 * dashboard builds the hosted session behind car and CarTest.
 */
package com.garverio.app

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.SurfaceTexture
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.Surface
import android.widget.EditText
import java.time.Duration
import androidx.car.app.AppManager
import androidx.car.app.CarContext
import androidx.car.app.SurfaceContainer
import androidx.car.app.model.ListTemplate
import androidx.car.app.navigation.model.MapWithContentTemplate
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The start (`mvn -B test -Dtest=Launch`): the app against the stand-in server as a user drives it, printing what each screen shows. */
@RunWith(RobolectricTestRunner::class)
class Launch {
    /**
     * Prints a heading and then every text the view tree shows, one per line.
     */
    private fun show(title: String, screen: android.view.View) = println("== $title\n" + screen.texts().joinToString("\n"))

    @Test fun phone() {
        show("Welcome", launch().screen())
        // Ann hosts on the app, while Ben joins by posting to StandIn directly, so a second player
        // appears without a second device.
        val screen = host("Ann").screen(); val code = app().store.session!!.code; val map = screen.one<DriveMap>()
        val ben = StandIn.post("/sessions/$code/join", """{"name":"Ben"}""").getString("playerId")
        screen.click("Route"); val planner = dialog(); val picker = planner.window!!.decorView
        // Three taps at y = 120 add three stops to the picker map.
        listOf(60f, 200f, 130f).forEach { picker.one<DriveMap>().tap(it, 120f) }
        picker.click("A to B"); picker.click("Optimize"); picker.type("Plan name", "Ring"); picker.click("Save"); picker.click("Load")
        picker.click("Search a place"); val search = dialog().window!!.decorView; search.one<EditText>().setText("ri")
        // Idling one second passes the 400 ms search delay, and the test does not go on until the
        // results heading shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); until { "Nearest to the map centre first" in search.texts() }
        show("Place search", search); search.click("Ayala")
        // Prints the data URI of the activity that Open in navigation started.
        picker.click("Open in navigation"); println("== Navigation app opened with ${shadowOf(app()).nextStartedActivity.data}")
        // The positive button sends the route to the store before the dialog is closed.
        show("Route picker", picker); planner.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); planner.dismiss()
        until { app().store.session?.route != null }
        screen.click("Start"); until { app().store.session?.startsAt != null }
        // Fine permission is granted first, so Share location and Centre run at once without a
        // permission dialog.
        shadowOf(app()).grantPermissions(ACCESS_FINE_LOCATION); screen.click("Share location"); screen.click("Centre")
        // Starts LocationService from the intent that Share location recorded.
        Robolectric.buildService(LocationService::class.java, shadowOf(app()).nextStartedService).create().startCommand(0, 1)
        val gate = app().store.session!!.route!!.gates[0]
        // Puts Ben 0.01 degrees north of the route's first gate.
        StandIn.post("/sessions/$code/location", """{"playerId":"$ben","lat":${gate.lat + 0.01},"lng":${gate.lng}}""")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // A GPS fix at the first gate with accuracy 4 and speed 12, stamped with the current
        // elapsed time.
        shadowOf(app().getSystemService(LocationManager::class.java)).simulateLocation(Location("gps").apply { latitude = gate.lat; longitude = gate.lng; accuracy = 4f; speed = 12f; elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() })
        until { app().store.session!!.players[0].progress != null }
        // Zooming out and drawing a laid-out 400 × 300 map asks TileCache for tiles, which is what
        // the request count below waits for.
        screen.click("Zoom out"); map.layout(0, 0, 400, 300); map.draw(Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)))
        until { StandIn.requests("/tiles/") > 0 }
        show("Session $code: Ben joined, route set, countdown, sharing", screen)
        println("Map centred on the device at ${map.renderer.center}, zoom ${map.renderer.zoom}; tiles fetched: ${StandIn.requests("/tiles/")}")
    }

    @Test fun car() {
        val (template, canvas) = dashboard()
        val content = (template.contentTemplate as ListTemplate)
        println("== Car template\n${content.header!!.title}\n" + content.singleList!!.items.joinToString("\n") { it.title })
        println("== Drawn on the car's surface\n" + (0 until shadowOf(canvas).textHistoryCount).joinToString("\n") { shadowOf(canvas).getDrawnTextEvent(it).text })
    }
}

/** The car host's part, for a session with a route and a started car: the service, its session and screen, an 800 × 480 surface; gives the template and the canvas drawn. */
fun dashboard(): Pair<MapWithContentTemplate, Canvas> {
    // Ann hosts and sets a route from start to a point 0.01 degrees north and east of it.
    host("Ann"); val store = app().store; val code = store.session!!.code
    val start = Geo(14.55, 121.02)
    route(start, Geo(14.56, 121.03))
    val ben = StandIn.post("/sessions/$code/join", """{"name":"Ben"}""").getString("playerId")
    // Ben's location sits exactly on START, before the session is started.
    StandIn.post("/sessions/$code/location", """{"playerId":"$ben","lat":${start.lat},"lng":${start.lng}}""")
    store.start {}; until { store.session?.players?.size == 2 && store.session!!.startsAt != null }
    val service = Robolectric.buildService(DashboardService::class.java).create().get()
    // The session needs its CarContext before onCreateScreen, because DashboardScreen's init reads
    // the car services from it.
    val session = service.onCreateSession().apply { carContext = CarContext(service) }
    val screen = session.onCreateScreen(Intent())
    val surface = Surface(SurfaceTexture(0))
    // Hands an 800 × 480 surface at 160 dpi to the callback registered with AppManager, which
    // draws the map at once.
    session.carContext.getCarService(AppManager::class.java).callback!!.onSurfaceAvailable(SurfaceContainer(surface, 800, 480, 160))
    return screen.onGetTemplate() as MapWithContentTemplate to surface.lockCanvas(null).also { surface.unlockCanvasAndPost(it) }
}
