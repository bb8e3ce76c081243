/*
 * Test helpers shared by the Robolectric tests. StandIn starts a local Python server once and
 * reads its log. launch points the app's prefs at that server before creating MainActivity, and
 * host and route build a session and a route on top of it. until pumps the main looper while
 * polling, and the View extensions walk the view tree to find, type into, click and touch widgets
 * by label.
 */
package com.garverio.app

import android.app.AlertDialog
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The stand-in server (stubs/server.py) for tests and the launcher: one a run, on a free loopback port. */
object StandIn {
    private val log: File = File.createTempFile("stand-in", ".log").apply { deleteOnExit() }
    /**
     * First use binds port 0 to learn a free port and starts the server on it with all output
     * going to log. It then polls for up to 200 × 50 ms = 10 s until a connection succeeds.
     */
    val url: String by lazy {
        val port = ServerSocket(0).use { it.localPort }
        val server = ProcessBuilder("python3", "stubs/server.py", "$port").redirectErrorStream(true).redirectOutput(log).start()
        Runtime.getRuntime().addShutdownHook(Thread { server.destroy() })
        repeat(200) { if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) return@lazy "http://127.0.0.1:$port"; Thread.sleep(50) }
        error("the stand-in server did not start")
    }
    /** How many requests the server has logged whose line holds part. */
    fun requests(part: String) = log.readLines().count { part in it }
    /** A call as another player's phone would make it. */
    fun post(path: String, body: String) = (URL(url + path).openConnection() as HttpURLConnection).run {
        // Writing a body turns the request into a POST, and the reply is parsed as one JSON
        // object.
        doOutput = true; outputStream.use { it.write(body.toByteArray()) }; JSONObject(inputStream.bufferedReader().readText())
    }
}

fun app() = RuntimeEnvironment.getApplication() as GridlineApp

fun launch(): MainActivity {
    // commit writes synchronously, so the server URL is stored before the activity is created.
    app().store.prefs.edit().putString("server", StandIn.url).commit()
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

/** Opens the app and creates a session as its host. */
fun host(name: String = "Ann") = launch().apply { screen().type("Your name", name); screen().click("Create session"); until { app().store.active } }

/** Sets an A to B route through stops on the host's session and waits for the server's answer. */
fun route(vararg stops: Geo) {
    app().store.setRoute(JSONObject().put("name", "Run").put("controls", JSONArray(stops.map { it.json() }))) {}
    until { app().store.session?.route != null }
}

fun until(done: () -> Boolean) {
    // Each of up to 400 rounds runs due main-looper tasks, checks the condition and sleeps 25 ms,
    // so the wait lasts about 10 s before failing.
    repeat(400) { shadowOf(Looper.getMainLooper()).idle(); if (done()) return; Thread.sleep(25) }
    throw AssertionError("timed out")
}

fun MainActivity.screen(): View = window.decorView
fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
fun View.views(): List<View> = listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).views() } else emptyList()
/**
 * An empty field reports its hint, so field labels like "Your name" appear in texts.
 */
fun View.texts() = views().mapNotNull { (it as? TextView)?.run { text.ifEmpty { hint ?: "" } }?.toString() }.filter { it.isNotBlank() }
/**
 * Matching is by text prefix, so "Ann" finds the row reading "Ann · Ben"; the first match in
 * depth-first order wins.
 */
fun View.find(label: String) = views().filterIsInstance<TextView>().first { it.text.startsWith(label) || it.hint?.toString() == label }
fun View.click(label: String) = find(label).performClick()
fun View.type(hint: String, text: String) = find(hint).setText(text)
inline fun <reified T : View> View.one() = views().filterIsInstance<T>().first()

fun View.tap(x: Float, y: Float) = listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { touch(it, x, y) }
fun View.touch(action: Int, x: Float, y: Float) = dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0))
