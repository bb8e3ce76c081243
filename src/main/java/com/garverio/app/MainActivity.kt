/*
 * Builds every phone screen in code out of LinearLayouts and keeps it current through the shared
 * store. onCreate subscribes one listener, which calls whatever render lambda the visible screen
 * has installed. The session screen shows the session, the countdown, the own status and speed,
 * and the ranking above a DriveMap, and it starts or stops LocationService for sharing. The route
 * picker dialog holds its stops and flags in Ref holders. This lets the companion's
 * refreshRoutePicker and the picker kept in picker redraw it, while saved plans and recent routes
 * persist as JSON arrays in the store's prefs. Location permission flows through withLocation,
 * which parks the action in granted until onRequestPermissionsResult answers.
 */
package com.garverio.app

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

/** The one activity: the welcome screen, the session screen, the route picker and the place search, built in code. */
class MainActivity : Activity() {
    /**
     * A search hit. distance is DriveStatus.metres from the search origin, or 0.0 when there is no
     * origin; PlaceDistanceComparator orders the hits.
     */
    class Place(val name: String, val point: Geo, val distance: Double)

    /**
     * A getter rather than a stored field, so each use reads the store through getGrid() again.
     */
    private val store get() = getGrid().store
    /**
     * Carries the countdown ticks; onDestroy clears everything posted to it.
     */
    private val handler = Handler(android.os.Looper.getMainLooper())
    /**
     * Rebound by welcome and sessionScreen, so entered and result always write to the note on the
     * current screen.
     */
    private lateinit var note: TextView
    private lateinit var map: DriveMap
    /**
     * Swapped by each screen, so the single listener added in onCreate always updates whichever
     * screen is showing.
     */
    private var render: () -> Unit = {}
    private val onChange: () -> Unit = { render() }
    /**
     * Posted with a one-second delay while a countdown is running, so the seconds tick down
     * without any store change.
     */
    private val tick = Runnable { render() }
    /**
     * The action waiting for the permission answer, set by withLocation only when it has to ask.
     */
    private var granted: () -> Unit = {}
    /** The open route picker's refresh, run again when a fix for START at my location arrives. */
    var picker: RoutePickerAction? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store.listeners += onChange
        // Reopening while the store still holds an active session goes straight to the session
        // screen.
        if (store.active) sessionScreen() else welcome()
    }

    /**
     * Removes the listener so later store changes no longer reach this activity, and drops any
     * pending countdown tick.
     */
    override fun onDestroy() { store.listeners -= onChange; handler.removeCallbacksAndMessages(null); super.onDestroy() }

    private fun column(vararg views: View) = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(24, 16, 24, 16); views.forEach { addView(it) } }
    /**
     * Width 0 with weight 1 and height wrap_content (-2) gives every child of a row an equal share
     * of the width.
     */
    private fun row(vararg views: View) = LinearLayout(this).apply { views.forEach { addView(it, LinearLayout.LayoutParams(0, -2, 1f)) } }
    private fun button(label: String, click: () -> Unit) = Button(this).apply { text = label; setOnClickListener { click() } }
    private fun text(value: String = "") = TextView(this).apply { text = value }
    private fun edit(hint: String) = EditText(this).apply { this.hint = hint; isSingleLine = true }

    private fun welcome() {
        // An empty render means store changes no longer write into the views of a session screen
        // that has been left.
        render = {}
        val name = edit("Your name"); val code = edit("Session code")
        note = text()
        // Validation comes first. A blank name always stops the attempt, and a blank code stops it
        // only for joining. On success the trimmed name is passed on and the note reads
        // Connecting… until entered replies.
        fun go(needsCode: Boolean, call: (String) -> Unit) {
            note.text = when { name.text.isBlank() -> "Enter your name"; needsCode && code.text.isBlank() -> "Enter the session code"; else -> { call(name.text.toString().trim()); "Connecting…" } }
        }
        setContentView(column(text("Drive together: create a session, or join one by its code."), name,
            button("Create session") { go(false) { store.create(it, ::entered) } }, code,
            button("Join session") { go(true) { store.join(code.text.toString(), it, ::entered) } }, note))
    }

    /**
     * The store reports success with an empty message, which opens the session screen; any other
     * message is an error shown on the welcome screen.
     */
    fun entered(message: String) { if (message.isEmpty()) sessionScreen() else note.text = message }
    fun result(message: String) { note.text = message }

    private fun sessionScreen() {
        // Replaced each time the session screen is built; Centre, the zoom buttons and the route
        // picker all read this map.
        map = DriveMap(this)
        val title = text(); val countdown = text(); val status = text(); val readings = text(); val order = text()
        note = text()
        val service = Intent(this, LocationService::class.java)
        // Stopping needs no permission. Starting asks for fine location first, because
        // withLocation(true) does not accept coarse alone.
        val share = button("") { if (store.sharing) stopService(service) else withLocation(true) { startForegroundService(service) } }
        val route = button("Route") { routePicker() }
        val start = button("Start") { store.start(::result) }
        val zoomIn = button("Zoom in") { map.zoom(1) }.apply { setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_zoom_in, 0, 0, 0) }
        val zoomOut = button("Zoom out") { map.zoom(-1) }.apply { setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_zoom_out, 0, 0, 0) }
        // The map is added after the other views with height 0 and weight 1, so it fills the rest
        // of the column's height.
        setContentView(column(title, countdown, status, readings, order, note, row(share, button("Centre") { centerOnDevice(map) }),
            row(zoomIn, zoomOut), row(route, start, button("Leave") { store.leave(); welcome() })).apply { addView(map, LinearLayout.LayoutParams(-1, 0, 1f)) })
        render = render@{
            // With no session nothing is updated, and the views keep their last text.
            val s = store.session ?: return@render
            val host = s.hostId == store.playerId; val mine = s.players.find { it.id == store.playerId }; val now = store.now()
            title.text = "Session ${s.code} · ${if (host) "host" else "driver"}"
            // Clearing the pending tick before a new one may be posted keeps at most one tick
            // queued.
            handler.removeCallbacks(tick)
            // The seconds are rounded up, so 1500 ms gives (1500 + 999) / 1000 = 2 s and exactly
            // 1000 ms gives 1 s. Ticks are posted only while the start lies in the future, and
            // from then on the line reads GO.
            countdown.text = s.startsAt?.let { if (it > now) "Starts in ${(it - now + 999) / 1000} s".also { handler.postDelayed(tick, 1000) } else "GO" } ?: ""
            // The distance left is appended only when there is an own player and
            // DriveStatus.remaining gives a value for it.
            status.text = s.route?.let { r -> DriveStatus.describe(r, mine?.progress, now) + (mine?.let { DriveStatus.remaining(r, it) }?.let { " · ${DriveStatus.distance(it)} left" } ?: "") } ?: "No route yet"
            // Age is 0 when the own player is missing from the list.
            readings.text = "${SpeedReading.display(mine?.speed, mine?.accuracy, mine?.let(store::age) ?: 0)} km/h · ${store.gpsStatus}"
            // With a route, each ranked driver shows a position (– when there is none) and then a
            // result. A finished driver shows the time from startedAt to finishedAt, which is 0
            // when startedAt is missing. Otherwise the remaining distance shows, or — when that is
            // unknown. Without a route, the line just lists the names.
            order.text = s.route?.let { r -> DriveStatus.ranked(r, s.players).joinToString("\n") { e ->
                val p = e.driver.progress
                "${e.position ?: "–"}. ${e.driver.name} · ${p?.finishedAt?.let { DriveStatus.clock(it - (p.startedAt ?: it)) } ?: e.remaining?.let(DriveStatus::distance) ?: "—"}"
            } } ?: s.players.joinToString(" · ") { it.name }
            share.text = if (store.sharing) "Stop sharing" else "Share location"
            // Only the host may set the route or start the session.
            route.visibility = if (host) View.VISIBLE else View.GONE; start.visibility = route.visibility
        }
        // Fills the screen at once instead of waiting for the first store change.
        render()
    }

    /** Runs action once location permission is there (fine, or either when !fine), asking for it first. */
    private fun withLocation(fine: Boolean, action: () -> Unit) {
        // && binds tighter than ||, so fine permission always suffices, while coarse alone counts
        // only when fine is false.
        if (checkSelfPermission(ACCESS_FINE_LOCATION) == PERMISSION_GRANTED || !fine && checkSelfPermission(ACCESS_COARSE_LOCATION) == PERMISSION_GRANTED) action()
        else { granted = action; requestPermissions(arrayOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), 1) }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // A grant of either permission runs the parked action; if nothing was granted, the note
        // says so.
        if (PERMISSION_GRANTED in grantResults) granted() else result("Location permission was not given")
    }

    private fun centerOnDevice(target: DriveMap) = withLocation(false) {
        val manager = getSystemService(LocationManager::class.java)
        // Decides both the provider (GPS for fine, network for coarse) and, later in
        // centerOnDeviceShow, whether the zoom is raised.
        val precise = checkSelfPermission(ACCESS_FINE_LOCATION) == PERMISSION_GRANTED
        val lookup = Handler(mainLooper)
        // The listener is built with the lookup handler that also carries the timeout below, plus
        // the target map and the precision flag.
        val listener = CenterOnDeviceListener(lookup, manager, target, this, precise)
        // A minimum time of 0 and a minimum distance of 0 pass on every update, delivered on the
        // main looper.
        try { manager.requestLocationUpdates(if (precise) LocationManager.GPS_PROVIDER else LocationManager.NETWORK_PROVIDER, 0L, 0f, listener, mainLooper) }
        catch (e: RuntimeException) { return@withLocation result("Location is unavailable") }
        result("Finding your location…")
        // After 20 000 ms the updates stop and the no-fix message shows, unless this runnable is
        // removed from lookup before then.
        lookup.postDelayed({ manager.removeUpdates(listener); result("No location fix came: is device location on?") }, 20_000)
    }

    private fun routePicker() {
        val prefs = store.prefs
        // Ref holders give the button lambdas, RoutePickerAction and the companion functions the
        // same mutable state. Saved plans live under "plans" and recent routes under "recent", and
        // both default to an empty array.
        val saved = Ref.ObjectRef<JSONArray>().apply { element = JSONArray(prefs.getString("plans", "[]")) }
        val recent = Ref.ObjectRef<JSONArray>().apply { element = JSONArray(prefs.getString("recent", "[]")) }
        // all holds the stops that were tapped or searched, and never the device fix. appendMode
        // is 1 for a loop and 0 for A to B. start means START at my location. optimized holds the
        // last optimized stop list.
        val all = mutableListOf<Geo>(); val favoritesPage = Ref.BooleanRef(); val appendMode = Ref.IntRef(); val start = Ref.BooleanRef(); val optimized = Ref.ObjectRef<List<Geo>>()
        val input = edit("Plan name"); val routeList = column(); val freeform = text(); val status = text()
        // The picker map opens at the main map's centre, zoom and device fix, with selection
        // markers turned on.
        val pickMap = DriveMap(this).apply { renderer.selectionMode = true; renderer.center = map.renderer.center; renderer.zoom = map.renderer.zoom; renderer.devicePoint = map.renderer.devicePoint }
        // Declared lateinit because the buttons below capture refresh before it is assigned
        // further down.
        lateinit var refresh: RoutePickerAction
        fun name() = input.text.toString().trim()
        // The saved plan whose name equals the trimmed input, or null; Load, Favourite and Delete
        // depend on it.
        fun plan() = saved.element.objects().find { it.getString("name") == name() }
        // Every saved-list edit is written back to prefs at once and then the picker is refreshed.
        fun change(label: String, action: () -> Unit) = button(label) { action(); prefs.edit().putString("plans", saved.element.toString()).apply(); refresh() }
        val optimize = button("Optimize") {
            // Optimizing runs on the full stop list, so a device fix used as START stays fixed
            // first.
            val best = shortest(stops(all, start, pickMap), appendMode.element == 1)
            // When START is my location, the fix is dropped again before the result goes into all.
            // For example, [D, A, B, C] optimized to [D, C, A, B] stores [C, A, B]. optimized
            // keeps the full list, which disables Optimize until the stops change.
            all.clear(); all += if (start.element) best.drop(1) else best; optimized.element = best; refresh()
        }
        val openNavigation = button("Open in navigation") {
            // A loop repeats the first stop at the end so navigation returns to START; the button
            // is enabled only with two or more stops, so it[0] exists.
            val s = stops(all, start, pickMap).let { if (appendMode.element == 1) it + it[0] else it }
            // The directions URL lists each stop as lat,lng path segments in order; when no app
            // can open it, the note says so.
            try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps/dir/" + s.joinToString("/") { "${it.lat},${it.lng}" }))) }
            catch (e: RuntimeException) { result("No navigation app found") }
        }
        // The plan being saved replaces any plan with the same name and moves to the end of the
        // list. The no-argument plan() still reads the old array here, so a replaced plan keeps
        // its favourite flag.
        val savePlan = change("Save") { saved.element = JSONArray(saved.element.objects().filter { it.getString("name") != name() } + plan(name(), appendMode.element == 1, stops(all, start, pickMap)).put("favorite", plan()?.optBoolean("favorite") == true)) }
        // Turning START at my location on also looks up the device's location and centres the
        // picker map on it.
        val startLocation = button("") { start.element = !start.element; if (start.element) centerOnDevice(pickMap); refresh() }
        lateinit var rename: Button
        // tag holds the name of the plan last loaded or renamed. The rename finds that plan, gives
        // it the typed name, and lets the tag follow.
        rename = change("Rename") { saved.element.objects().find { it.getString("name") == rename.tag }?.put("name", name()); rename.tag = name() }
        val loadPlan = button("Load") {
            // Loading fills the stops and the loop setting from the plan named in the input; fill
            // turns START at my location off.
            plan()?.let { fill(it, all, appendMode, start); rename.tag = name() }; refresh()
        }
        // Flips the favourite flag of the plan named in the input; a plan saved without the flag
        // counts as not favourite.
        val makeFavorite = change("") { plan()?.let { it.put("favorite", !it.optBoolean("favorite")) } }
        val delete = change("Delete") { saved.element = JSONArray(saved.element.objects().filter { it.getString("name") != name() }) }
        refresh = RoutePickerAction(prefs, this, saved, recent, all, favoritesPage, appendMode, start, input, optimized, pickMap, optimize, openNavigation, routeList, freeform, savePlan, startLocation, loadPlan, rename, makeFavorite, delete, status)
        // Kept so location fixes and the list items can refresh the open picker; dismissing the
        // dialog clears it.
        picker = refresh
        // A tap appends a stop after the existing ones.
        pickMap.onTap = { all += it; refresh() }
        // 1 - value flips the mode between 0 (A to B) and 1 (loop).
        freeform.setOnClickListener { appendMode.element = 1 - appendMode.element; refresh() }
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Every edit of the name refreshes the picker, so Save, Load, Rename, Favourite and
            // Delete follow the typed name.
            override fun afterTextChanged(s: Editable?) = refresh()
        })
        val search = button("Search a place") { searchPlace(pickMap) { all += it; refresh() } }
        AlertDialog.Builder(this).setTitle("Plan the route").setView(ScrollView(this).apply {
            addView(column(status, freeform, row(startLocation, search), row(optimize, openNavigation), input, row(savePlan, loadPlan, rename), row(makeFavorite, delete), routeList).apply {
                // Index 2 puts the map after the status and mode lines, 280 dp tall.
                addView(pickMap, 2, LinearLayout.LayoutParams(-1, (280 * resources.displayMetrics.density).toInt())) })
        }).setPositiveButton("Use route") { _, _ ->
            val loop = appendMode.element == 1; val s = stops(all, start, pickMap); val name = name().ifEmpty { "Route" }
            // With fewer than two stops no route is sent, and the dialog still closes because its
            // buttons dismiss it.
            if (s.size < 2) return@setPositiveButton result("A route needs at least two stops")
            // A loop becomes mode track with the first stop repeated as the last control; A to B
            // becomes mode convoy. The route always has one lap and a straight path.
            store.setRoute(JSONObject().put("name", name).put("controls", JSONArray((if (loop) s + s[0] else s).map { it.json() })).put("mode", if (loop) "track" else "convoy").put("laps", 1).put("path", "straight"), ::result)
            // The used route goes to the front of recent, any older entry of the same name is
            // dropped, and four others are kept, so at most five remain. This happens without
            // waiting for the store's reply.
            recent.element = JSONArray(listOf(plan(name, loop, s)) + recent.element.objects().filter { it.getString("name") != name }.take(4))
            prefs.edit().putString("recent", recent.element.toString()).apply()
        }.setNegativeButton("Close", null).setOnDismissListener { picker = null }.show()
        // Fills the picker before the user touches anything.
        refresh()
    }

    private fun searchPlace(target: DriveMap, onSelected: (Geo) -> Unit) {
        // Distances are measured from the target map's device fix, then the store's own point,
        // then the map centre; byDeviceLocation picks which heading the results get.
        val device = target.renderer.devicePoint ?: store.myPoint
        val query = edit("Place name"); val feedback = text("Type at least two letters"); val matches = column()
        val dialog = AlertDialog.Builder(this).setTitle("Search a place").setView(ScrollView(this).apply { addView(column(query, feedback, matches)) }).setNegativeButton("Close", null).show()
        // Each dialog gets fresh pending and revision holders, matching what searchPlaceSchedule
        // takes, so its searches do not mix with another dialog's.
        query.addTextChangedListener(SearchPlaceWatcher(Ref.ObjectRef(), Handler(mainLooper), Ref.IntRef(), query, matches, feedback, this, device ?: target.renderer.center, dialog, device != null, onSelected))
    }

    companion object {
        @JvmStatic fun centerOnDeviceShow(target: DriveMap, activity: MainActivity, precise: Boolean, location: Location) {
            val point = Geo(location.latitude, location.longitude)
            // A precise fix raises the zoom to at least 16 and never lowers it; a coarse fix keeps
            // the zoom. Automatic fitting stops so the map stays on the device.
            target.renderer.run { devicePoint = point; center = point; autoFit = false; if (precise) zoom = maxOf(zoom, 16) }
            // Clears the note and refreshes an open picker, which replaces its Waiting for your
            // location… line.
            target.invalidate(); activity.result(""); activity.picker?.invoke()
        }

        /**
         * The sum of straight-line legs between neighbouring stops; a loop adds the leg back to
         * the first stop, so A, B, C gives AB + BC + CA.
         */
        private fun length(stops: List<Geo>, loop: Boolean) = (if (loop && stops.isNotEmpty()) stops + stops[0] else stops).zipWithNext(DriveStatus::metres).sum()
        private fun plan(name: String, loop: Boolean, stops: List<Geo>) = JSONObject().put("name", name).put("loop", loop).put("stops", JSONArray(stops.map { it.json() }))
        /** The plan's stops in order; with START at my location, the device's fix stands first. */
        private fun stops(all: List<*>, start: Ref.BooleanRef, map: DriveMap) = (if (start.element) listOfNotNull(map.renderer.devicePoint) else emptyList()) + all.map { it as Geo }

        /** Puts a saved or recent plan's stops and loop into the picker; START is no longer my location. */
        private fun fill(plan: JSONObject, all: List<*>, appendMode: Ref.IntRef, start: Ref.BooleanRef) {
            // The list passed in is the picker's mutable all, so its contents are replaced in
            // place.
            @Suppress("UNCHECKED_CAST") (all as MutableList<Geo>).run { clear(); addAll(plan.getJSONArray("stops").geoPoints()) }
            appendMode.element = if (plan.getBoolean("loop")) 1 else 0; start.element = false
        }

        /** Reverses runs of the inner stops (2-opt) while that shortens the straight-line drive; START, and the finish of an A to B, stay. */
        private fun shortest(stops: List<Geo>, loop: Boolean): List<Geo> {
            // Index 0 (START) is never moved. For A to B, end also keeps the last stop in place;
            // for a loop, every stop after START may move.
            var best = stops; val end = if (loop) stops.size else stops.size - 1; var improved = true
            while (improved) {
                improved = false
                // With 4 stops as A to B, end is 3 and only (1, 2) is tried. As a loop, end is 4
                // and (1, 2), (1, 3) and (2, 3) are tried, so refreshRoutePicker enables Optimize
                // only when two stops can move.
                for (i in 1 until end) for (j in i + 1 until end) {
                    val turned = best.subList(0, i) + best.subList(i, j + 1).reversed() + best.subList(j + 1, best.size)
                    // The 0.01 margin ignores ties from rounding. Each accepted swap shortens the
                    // length by more than that, so the passes end.
                    if (length(turned, loop) < length(best, loop) - 0.01) { best = turned; improved = true }
                }
            }
            return best
        }

        @JvmStatic fun refreshRoutePicker(prefs: SharedPreferences, activity: MainActivity, savedRoutes: Ref.ObjectRef<*>, recentRoutes: Ref.ObjectRef<*>, all: List<*>, favoritesPage: Ref.BooleanRef, appendMode: Ref.IntRef, start: Ref.BooleanRef, input: EditText, optimized: Ref.ObjectRef<*>, map: DriveMap, optimize: Button, openNavigation: Button, routeList: LinearLayout, freeform: TextView, savePlan: Button, startLocation: Button, loadPlan: Button, rename: Button, makeFavorite: Button, delete: Button, status: TextView) {
            // Everything is recomputed from the shared holders on each call, so any order of edits
            // leads to the same picker state.
            val loop = appendMode.element == 1; val stops = stops(all, start, map); val name = input.text.toString().trim()
            val plans = (savedRoutes.element as JSONArray).objects(); val plan = plans.find { it.getString("name") == name }
            // The first stop is START. A loop has no finish and every later stop is a via; A to B
            // makes the last stop the finish and the stops between them vias.
            map.renderer.run { selectedStart = stops.firstOrNull(); selectedVia = stops.drop(1).let { if (loop) it else it.dropLast(1) }; selectedFinish = if (loop) null else stops.drop(1).lastOrNull(); selectedLoop = loop }
            map.invalidate()
            freeform.text = if (loop) "Loop back to START (track) · tap for A to B" else "A to B (convoy) · tap for a loop"
            startLocation.text = if (start.element) "START: my location ✓" else "START at my location"
            status.text = when {
                // START at my location with no fix yet counts before the stop count.
                start.element && map.renderer.devicePoint == null -> "Waiting for your location…"
                stops.size < 2 -> "Tap the map or search a place to add stops"
                else -> "${stops.size} stops · ${DriveStatus.distance(length(stops, loop))} straight · ${if (loop) "loop" else "A to B"}"
            }
            // Optimize needs at least two movable stops (the count minus 1 for a loop, minus 2 for
            // A to B) and a stop list that differs from the last optimized one.
            optimize.isEnabled = stops.size - (if (loop) 1 else 2) >= 2 && stops != optimized.element
            openNavigation.isEnabled = stops.size >= 2
            savePlan.isEnabled = name.isNotEmpty() && stops.size >= 2
            loadPlan.isEnabled = plan != null; makeFavorite.isEnabled = plan != null; delete.isEnabled = plan != null
            // Rename needs a loaded plan, a non-empty new name that differs from it and is not
            // already taken, and the loaded plan must still exist.
            rename.isEnabled = rename.tag != null && rename.tag != name && name.isNotEmpty() && plan == null && plans.any { it.getString("name") == rename.tag }
            makeFavorite.text = if (plan?.optBoolean("favorite") == true) "Unfavourite" else "Favourite"
            routeList.removeAllViews()
            fun item(text: String, click: () -> Unit) = routeList.addView(TextView(activity).apply { this.text = text; setPadding(0, 12, 0, 12); setOnClickListener { click() } })
            // Switching the filter rebuilds the list through picker, which is null once the dialog
            // has closed.
            item(if (favoritesPage.element) "Favourites · show all plans" else "All plans · show favourites") { favoritesPage.element = !favoritesPage.element; activity.picker?.invoke() }
            plans.filter { !favoritesPage.element || it.optBoolean("favorite") }.forEach {
                // Tapping a plan only fills in the name; the text watcher refreshes, and Load is
                // what takes over its stops.
                item("${if (it.optBoolean("favorite")) "★ " else ""}${it.getString("name")} · ${it.getJSONArray("stops").length()} stops") { input.setText(it.getString("name")) }
            }
            (recentRoutes.element as JSONArray).objects().forEach { r ->
                item("Recent: ${r.getString("name")} · ${r.getJSONArray("stops").length()} stops") {
                    // A recent route loads at once, turning START at my location off.
                    fill(r, all, appendMode, start); activity.picker?.invoke()
                }
            }
        }

        @JvmStatic fun searchPlaceSchedule(pending: Ref.ObjectRef<Runnable?>, handler: Handler, revision: Ref.IntRef, query: EditText, matches: LinearLayout, feedback: TextView, activity: MainActivity, origin: Geo?, dialog: AlertDialog, byDeviceLocation: Boolean, onSelected: (Geo) -> Unit) {
            // Debounces typing: any search still waiting for its delay is cancelled, and the
            // revision is raised so that replies to earlier text are ignored.
            pending.element?.let(handler::removeCallbacks); pending.element = null
            val text = query.text.toString().trim(); val mine = ++revision.element
            matches.removeAllViews()
            // Fewer than two trimmed letters clears the list without searching.
            if (text.length < 2) { feedback.text = "Type at least two letters"; return }
            feedback.text = "Searching…"
            pending.element = Runnable {
                activity.store.search(text) { found, error ->
                    if (mine != revision.element) return@search
                    // Without an origin every distance is 0.0.
                    val places = found.orEmpty().map { (name, point) -> Place(name, point, origin?.let { DriveStatus.metres(it, point) } ?: 0.0) }.sortedWith(PlaceDistanceComparator())
                    // A null result shows the store's error. Otherwise the heading depends on
                    // whether the origin was the device fix or the map centre.
                    feedback.text = when { found == null -> error; places.isEmpty() -> "No place found for “$text”"; byDeviceLocation -> "Nearest to you first"; else -> "Nearest to the map centre first" }
                    places.forEach { p -> matches.addView(TextView(activity).apply { this.text = "${p.name} · ${DriveStatus.distance(p.distance)}"; setPadding(0, 16, 0, 16); setOnClickListener { onSelected(p.point); dialog.dismiss() } }) }
                }
            }.also { handler.postDelayed(it, 400) }
        }
    }
}
