package com.garverio.app

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Canvas
import android.graphics.SurfaceTexture
import android.view.Surface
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

/**
 * The start: the app under Robolectric against the stand-in server, as a user would drive it,
 * printing what each screen shows. `mvn -B test -Dtest=Launch` runs both; `-Dtest=Launch#car` the car alone.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    private fun show(title: String, screen: android.view.View) = println("== $title\n" + screen.texts().joinToString("\n"))

    @Test fun phone() {
        show("Welcome", launch().screen())
        val screen = host("Ann").screen(); val code = app().store.session!!.code
        StandIn.post("/sessions/$code/join", """{"name":"Ben"}""")
        screen.click("Route"); val picker = dialog().window!!.decorView
        listOf(60f, 200f, 130f).forEach { picker.one<DriveMap>().tap(it, 120f) }
        picker.click("A to B"); show("Route picker", picker)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); dialog().dismiss()
        until { app().store.session?.route != null }
        screen.click("Start"); until { app().store.session?.startsAt != null }
        show("Session $code, Ben joined, countdown set", screen)
    }

    @Test fun car() {
        val (template, canvas) = dashboard()
        val content = (template.contentTemplate as ListTemplate)
        println("== Car template\n${content.header!!.title}\n" + content.singleList!!.items.joinToString("\n") { it.title })
        println("== Drawn on the car's surface\n" + (0 until shadowOf(canvas).textHistoryCount).joinToString("\n") { shadowOf(canvas).getDrawnTextEvent(it).text })
    }
}

/**
 * Plays the car host's part for a running session with a route and a started car: creates the car
 * service, its session and screen, hands the screen an 800 × 480 surface, and returns the
 * template it shows and the canvas it drew on.
 */
fun dashboard(): Pair<MapWithContentTemplate, Canvas> {
    host("Ann"); val store = app().store; val code = store.session!!.code
    val start = Geo(14.55, 121.02); val finish = Geo(14.56, 121.03)
    store.setRoute(org.json.JSONObject().put("name", "Run").put("controls", org.json.JSONArray(listOf(start.json(), finish.json())))) {}
    until { store.session?.route != null }
    val ben = StandIn.post("/sessions/$code/join", """{"name":"Ben"}""").getString("playerId")
    StandIn.post("/sessions/$code/location", """{"playerId":"$ben","lat":${start.lat},"lng":${start.lng}}""")
    store.start {}; until { store.session?.players?.size == 2 && store.session!!.startsAt != null }
    val service = Robolectric.buildService(DashboardService::class.java).create().get()
    val session = service.onCreateSession().apply { carContext = CarContext(service) }
    val screen = session.onCreateScreen(Intent())
    val surface = Surface(SurfaceTexture(0))
    session.carContext.getCarService(AppManager::class.java).callback!!.onSurfaceAvailable(SurfaceContainer(surface, 800, 480, 160))
    return screen.onGetTemplate() as MapWithContentTemplate to surface.lockCanvas(null).also { surface.unlockCanvasAndPost(it) }
}
