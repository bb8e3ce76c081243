/*
 * Runs the app on a car display. The service decides which hosts may bind it: any host in debug
 * builds, and otherwise only hosts listed in R.array.car_hosts. Each session it opens shows one
 * DashboardScreen. That screen registers as the surface callback and paints the map with
 * MapRenderer in dashboard mode onto the host's surface, both when a surface arrives and whenever
 * the shared store changes. A store change also invalidates the screen, so the host calls
 * onGetTemplate again for a fresh header line and standings list. The surface container is the
 * only state the screen keeps between callbacks.
 */
package com.garverio.app

import android.content.Intent
import android.graphics.Rect
import androidx.car.app.AppManager
import androidx.car.app.CarAppService
import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.Session
import androidx.car.app.SurfaceCallback
import androidx.car.app.SurfaceContainer
import androidx.car.app.model.Header
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import androidx.car.app.navigation.model.MapWithContentTemplate
import androidx.car.app.validation.HostValidator

/** The car side: a car host binds this service, opens a session and shows the dashboard screen. */
class DashboardService : CarAppService() {
    override fun createHostValidator() = if (BuildConfig.DEBUG) HostValidator.ALLOW_ALL_HOSTS_VALIDATOR else HostValidator.Builder(applicationContext).addAllowedHosts(R.array.car_hosts).build()
    /**
     * The intent is ignored, so every session starts on a new DashboardScreen.
     */
    override fun onCreateSession() = object : Session() { override fun onCreateScreen(intent: Intent): Screen = DashboardScreen(carContext) }
}

/** The live map on the car's surface; its template shows the own car's status line and the standings. */
class DashboardScreen(carContext: CarContext) : Screen(carContext), SurfaceCallback {
    private val renderer = MapRenderer(carContext)
    /**
     * Null before the host offers a surface and again after it is destroyed; draw depends on this.
     */
    private var container: SurfaceContainer? = null

    init {
        carContext.getCarService(AppManager::class.java).setSurfaceCallback(this)
        // Each store change does two things: invalidate makes the host fetch a new template, and
        // draw repaints the map surface at once.
        carContext.getGrid().store.listeners += { invalidate(); draw() }
    }

    override fun onSurfaceAvailable(surfaceContainer: SurfaceContainer) { container = surfaceContainer; draw() }
    override fun onSurfaceDestroyed(surfaceContainer: SurfaceContainer) { container = null }

    private fun draw() {
        // Drawing is skipped while there is no container or the container has no surface yet.
        val c = container ?: return; val surface = c.surface ?: return
        val canvas = surface.lockCanvas(null)
        // Unlocking in finally posts the canvas and releases the lock even if the renderer throws.
        try { renderer.draw(canvas, Rect(0, 0, c.width, c.height), dashboard = true) } finally { surface.unlockCanvasAndPost(canvas) }
    }

    override fun onGetTemplate(): Template {
        val store = carContext.getGrid().store; val session = store.session; val route = session?.route
        // The header is chosen in order. With no session it asks the user to join. With a session
        // but no route it shows the code. Otherwise DriveStatus describes the own car's progress,
        // which is null when the own player is not in the list.
        val title = when {
            session == null -> "Join a session on the phone"
            route == null -> "Session ${session.code} · no route yet"
            else -> DriveStatus.describe(route, session.players.find { it.id == store.playerId }?.progress, store.now())
        }
        val standings = ItemList.Builder().setNoItemsMessage("No one has started yet")
        // The standings are numbered from 1 in DriveStatus.standings order; with no route the list
        // stays empty and the no-items message shows.
        if (route != null) DriveStatus.standings(route, session.players).forEachIndexed { i, d -> standings.addItem(Row.Builder().setTitle("${i + 1}. ${d.name}").build()) }
        return MapWithContentTemplate.Builder().setContentTemplate(ListTemplate.Builder().setHeader(Header.Builder().setTitle(title).build()).setSingleList(standings.build()).build()).build()
    }
}
