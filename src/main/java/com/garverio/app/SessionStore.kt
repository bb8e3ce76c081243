/*
 * Holds the client's side of a shared drive session and talks to the server over HTTP with JSON
 * bodies. request sends a call through fetch, which runs it on a new thread and posts the reply to
 * the main thread. read then rebuilds the whole DriveSession from the reply, and changed notifies
 * every registered listener. After create or join succeeds, a 2-second poll keeps fetching the
 * session until leave cancels it or the session is cleared. Replies are dropped if playerId
 * changed while they were in flight.
 */
package com.garverio.app

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

const val DEFAULT_SERVER = "https://server.example"

private const val OLD_DEFAULT_SERVER = "https://203.0.113.10/gridline"

/**
 * Assumes the application object is a GridlineApp and fails with a cast error otherwise.
 */
fun Context.getGrid() = applicationContext as GridlineApp

fun Geo.json(): JSONObject = JSONObject().put("lat", lat).put("lng", lng)

fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

/**
 * A missing key or JSON null gives null, and optDouble yields NaN for a value that isn't a number,
 * which takeIf drops as well.
 */
fun JSONObject.nullableDouble(key: String) = if (isNull(key)) null else optDouble(key).takeIf { it.isFinite() }

fun JSONObject.geo() = Geo(getDouble("lat"), getDouble("lng"))

fun JSONArray.geoPoints() = objects().map { it.geo() }

/**
 * The client's view of the shared drive: the server's session, this player, the device's fix and
 * the listeners that screens register. Calls run on a background thread; each reply is handed to
 * the main thread, and the callback gets "" on success or a short error text to show.
 */
class SessionStore(private val context: Context) {
    val prefs: SharedPreferences = context.getSharedPreferences("gridline", Context.MODE_PRIVATE)
    /**
     * A stored value equal to the older default, or none at all, falls back to DEFAULT_SERVER.
     * Trailing slashes are removed so that paths starting with "/" join cleanly.
     */
    val server: String get() = prefs.getString("server", DEFAULT_SERVER).let { if (it == OLD_DEFAULT_SERVER || it == null) DEFAULT_SERVER else it }.trimEnd('/')
    var session: DriveSession? = null
    var playerId = ""
    var myPoint: Geo? = null
    var sharing = false
    var gpsStatus = "Location sharing is off"
    val active get() = session != null
    val listeners = mutableSetOf<() -> Unit>()
    private var clockOffset = 0L
    private val main = Handler(Looper.getMainLooper())
    /**
     * The poll reschedules itself only while a session exists, so clearing the session stops it
     * after the next tick.
     */
    private val poll = object : Runnable { override fun run() { session?.let { request("/sessions/${it.code}"); main.postDelayed(this, 2000) } } }

    /**
     * Listeners are copied first so one of them can register or unregister while the set is being
     * walked.
     */
    fun changed() = listeners.toList().forEach { it() }
    /** The server's clock now, from the offset that the last reply's serverTime gave. */
    fun now() = System.currentTimeMillis() + clockOffset
    fun age(driver: Driver) = now() - driver.updatedAt

    fun create(name: String, done: (String) -> Unit) = enter("/sessions", name, done)
    /**
     * The code is trimmed, uppercased and URL-encoded, so " ab12 " is sent as "AB12".
     */
    fun join(code: String, name: String, done: (String) -> Unit) = enter("/sessions/${Uri.encode(code.trim().uppercase())}/join", name, done)
    private fun enter(path: String, name: String, done: (String) -> Unit) = request(path, JSONObject().put("name", name), done) {
        // Any poll that is already scheduled is removed before a new one is posted, so entering
        // again never runs two polling loops.
        playerId = it.getString("playerId"); main.removeCallbacks(poll); main.postDelayed(poll, 2000)
    }
    fun setRoute(route: JSONObject, done: (String) -> Unit) = host("route", JSONObject().put("route", route), done)
    fun start(done: (String) -> Unit) = host("start", JSONObject(), done)
    /**
     * With no session this returns null without sending anything, and done is not called.
     */
    private fun host(action: String, body: JSONObject, done: (String) -> Unit) = session?.let { request("/sessions/${it.code}/$action", body.put("playerId", playerId), done) }
    fun leave() {
        main.removeCallbacks(poll); session = null; playerId = ""
        context.stopService(Intent(context, LocationService::class.java)); changed()
    }

    /** Keeps the device's fix; while sharing in a session, posts it, and the reply refreshes the session. */
    fun location(point: Geo?, speed: Double? = null, accuracy: Float? = null) {
        myPoint = point
        val code = session?.code
        // org.json drops a key whose value is null, so an unknown speed or accuracy is left out of
        // the body.
        if (sharing && point != null && code != null) request("/sessions/$code/location", point.json().put("playerId", playerId).put("speed", speed).put("accuracy", accuracy?.toDouble()))
        changed()
    }

    fun search(query: String, done: (List<Pair<String, Geo>>?, String) -> Unit) = fetch("/search?q=${Uri.encode(query)}", null) { text, error ->
        done(text?.let { JSONArray(it).objects().map { o -> o.getString("name") to o.geo() } }, error)
    }

    private fun request(path: String, body: JSONObject? = null, done: (String) -> Unit = {}, then: (JSONObject) -> Unit = {}) {
        val asked = playerId
        // A reply that comes back after the player left (or entered another session) is dropped.
        fetch(path, body) { text, error ->
            if (text != null && asked == playerId) JSONObject(text).let { read(it.getJSONObject("session")); then(it) }
            done(error); changed()
        }
    }

    /** Runs one call off the main thread and hands (reply, "") or (null, error) back on it. */
    private fun fetch(path: String, body: JSONObject?, reply: (String?, String) -> Unit) {
        val url = server + path
        thread {
            val answer = try {
                val c = URL(url).openConnection() as HttpURLConnection
                c.connectTimeout = 10_000; c.readTimeout = 10_000
                // Sending a body makes the call a POST. Without one it is a plain GET.
                if (body != null) { c.requestMethod = "POST"; c.doOutput = true; c.setRequestProperty("Content-Type", "application/json"); c.outputStream.use { it.write(body.toString().toByteArray()) } }
                val text = (if (c.responseCode < 400) c.inputStream else c.errorStream)?.bufferedReader()?.use { it.readText() }.orEmpty()
                // A failed status reports the server's "error" field when the body has one, and
                // "Server error" plus the code otherwise.
                if (c.responseCode < 400) text to "" else null to (runCatching { JSONObject(text).getString("error") }.getOrNull() ?: "Server error ${c.responseCode}")
            } catch (e: IOException) { null to "Can't reach the server" }
            // A JSONException raised while a reply is being handled on the main thread calls reply
            // a second time with null and a generic message.
            main.post { try { reply(answer.first, answer.second) } catch (e: JSONException) { reply(null, "Unexpected reply from the server") } }
        }
    }

    private fun read(s: JSONObject) {
        // If serverTime is 1,000 ms ahead of the local clock, clockOffset is 1,000 and now() reads
        // 1,000 ms later than the device.
        clockOffset = s.getLong("serverTime") - System.currentTimeMillis()
        session = DriveSession(s.getString("code"), s.getString("hostId"), s.optJSONObject("route")?.let { r ->
            val points = r.getJSONArray("points").geoPoints(); val controls = r.optJSONArray("controls")?.geoPoints() ?: points
            DriveRoute(r.getString("name"), r.getDouble("distance"), r.getDouble("duration"), points, controls, r.optString("mode", "convoy"), r.optInt("laps", 1), r.optString("path", "roads"), r.optJSONArray("gates")?.geoPoints() ?: controls)
        }, s.getJSONArray("players").objects().map { d ->
            Driver(d.getString("id"), d.getString("name"), d.getString("color"), d.optJSONObject("point")?.geo(),
                d.nullableDouble("speed"), d.nullableDouble("accuracy"), d.getLong("updatedAt"), d.optBoolean("demo"), d.optJSONObject("progress")?.let {
                    LapProgress(it.getInt("laps"), it.getInt("next"), it.nullableDouble("startedAt")?.toLong(), it.nullableDouble("finishedAt")?.toLong(), it.nullableDouble("passedAt")?.toLong())
                })
        }, s.optBoolean("demo"), s.getLong("serverTime"), s.nullableDouble("startsAt")?.toLong(), s.optInt("routeVersion"))
    }
}
