/*
 * Draws a slippy-map view onto a Canvas: Web Mercator tiles around a center and zoom, then the
 * session route or the route being built, checkpoint markers, each driver, the device's own fix
 * and an attribution bar. Geo points become world pixels at the current zoom, then screen pixels
 * by subtracting the view's top-left world corner. draw reads the shared session store on each
 * call and refits the view once per new route. at and pan convert touches through the same
 * projection, so they stay in step with what draw shows.
 */
package com.garverio.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.sinh
import kotlin.math.tan

/**
 * Its state (center, zoom, selection fields) is public and mutable, so callers can move the view
 * or switch into route-building mode between draws.
 */
class MapRenderer(private val context: Context) {
  var center = Geo(14.553, 121.044)
  var zoom = 13
  var devicePoint: Geo? = null
  var autoFit = true
  var selectionMode = false
  var selectedStart: Geo? = null
  var selectedVia: List<Geo> = emptyList()
  var selectedFinish: Geo? = null
  var selectedLoop = false
  /**
   * The last route that draw saw, kept so that a refit happens only when the session's route
   * changes.
   */
  private var routeKey: DriveRoute? = null
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
  private val tilePaint = Paint(Paint.FILTER_BITMAP_FLAG)
  private class World(val x: Double, val y: Double)

  // Web Mercator projection into world pixels at zoom z (256 px tiles).
  private fun world(p: Geo, z: Int = zoom): World {
    // scale is the world's width in pixels, doubling with each zoom level. Latitude is clamped to
    // ±85 because the Mercator y grows without bound toward the poles.
    val scale = 256.0 * (1 shl z); val lat = p.lat.coerceIn(-85.0, 85.0) * PI / 180
    return World((p.lng + 180) / 360 * scale, (1 - ln(tan(lat) + 1 / cos(lat)) / PI) / 2 * scale)
  }

  /**
   * Inverse of world at the current zoom. Longitude is wrapped into [-180, 180): at x = scale, 360
   * - 180 + 540 = 720, 720 % 360 = 0, giving -180.
   */
  private fun geo(x: Double, y: Double): Geo {
    val scale = 256.0 * (1 shl zoom)
    val lng = (x / scale * 360 - 180 + 540) % 360 - 180
    val n = PI * (1 - 2 * y / scale)
    return Geo((atan(sinh(n)) * 180 / PI).coerceIn(-85.0, 85.0), lng)
  }
  /**
   * Screen pixel (x, y) in a width×height view maps to the world point that is offset from the
   * center's world point by its distance from the view's middle.
   */
  fun at(x: Float, y: Float, width: Int, height: Int): Geo { val c = world(center); return geo(c.x + x - width / 2.0, c.y + y - height / 2.0) }
  /**
   * Panning moves the center by the drag distance in world pixels, so one pixel of drag is one
   * screen pixel at any zoom.
   */
  fun pan(dx: Float, dy: Float) { val c = world(center); center = geo(c.x + dx, c.y + dy) }

  /**
   * Centers on the midpoint of the route's bounding box, then takes the highest zoom from 17 down
   * to 3 at which the projected route spans under 67% of the width and under 60% of the height. If
   * none fits, zoom 3 is used.
   */
  fun fit(route: DriveRoute?, width: Int, height: Int) {
    if (route == null || route.points.isEmpty() || width == 0 || height == 0) return
    val lat = (route.points.minOf { it.lat } + route.points.maxOf { it.lat }) / 2
    val lng = (route.points.minOf { it.lng } + route.points.maxOf { it.lng }) / 2
    center = Geo(lat, lng)
    zoom = (17 downTo 3).firstOrNull { z ->
      val pts = route.points.map { world(it, z) }; pts.maxOf { it.x } - pts.minOf { it.x } < width * .67 && pts.maxOf { it.y } - pts.minOf { it.y } < height * .6
    } ?: 3
  }

  fun draw(canvas: Canvas, bounds: Rect = Rect(0, 0, canvas.width, canvas.height), dashboard: Boolean = false) {
    val store = context.getGrid().store; val session = store.session; val route = session?.route
    // routeKey is updated even when autoFit is off, so turning autoFit on later refits only after
    // the next route change. In selection mode the stored key is left alone, and the view refits
    // once selection ends if the route changed meanwhile.
    if (!selectionMode && route != routeKey) { if (autoFit) fit(route, bounds.width(), bounds.height()); routeKey = route }
    canvas.drawColor(Color.rgb(11, 17, 25)); canvas.save(); canvas.clipRect(bounds); val w = bounds.width(); val h = bounds.height()
    canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
    val c = world(center); val left = c.x - w / 2.0; val top = c.y - h / 2.0
    // Tiles are fetched at zoom 19 at most. Above that they are stretched: at zoom 20, tz = 19 and
    // each tile covers 512 screen pixels.
    val tz = minOf(zoom, 19); val tileSize = 256.0 * (1 shl (zoom - tz))
    for (tx in floor(left / tileSize).toInt()..floor((left + w) / tileSize).toInt()) for (ty in floor(top / tileSize).toInt()..floor((top + h) / tileSize).toInt()) {
      val bitmap = context.getGrid().tiles.get(tz, tx, ty); val rect = RectF((tx * tileSize - left).toFloat(), (ty * tileSize - top).toFloat(), ((tx + 1) * tileSize - left).toFloat(), ((ty + 1) * tileSize - top).toFloat())
      // A tile that isn't loaded yet is shown as an outlined placeholder square, and the fill
      // style is restored for the drawing that follows.
      if (bitmap != null) canvas.drawBitmap(bitmap, null, rect, tilePaint) else { paint.color = Color.rgb(25, 35, 48); paint.style = Paint.Style.STROKE; paint.strokeWidth = 1f; canvas.drawRect(rect, paint); paint.style = Paint.Style.FILL }
    }
    // The dashboard uses a fixed scale of 1.25 in place of the screen density, so its markers and
    // text keep one size.
    val zoomScale = if (dashboard) 1.25f else context.resources.displayMetrics.density
    fun screen(p: Geo) = world(p).let { PointF((it.x - left).toFloat(), (it.y - top).toFloat()) }
    // Draws text centered on x with its baseline at y, over a dark rounded backdrop padded on each
    // side.
    fun label(text: String, x: Float, y: Float, color: Int) {
      paint.textSize = 11f * zoomScale; paint.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL); val pad = 7f * zoomScale
      paint.color = Color.rgb(11, 17, 25)
      canvas.drawRoundRect(x - paint.measureText(text) / 2 - pad, y - 15f * zoomScale, x + paint.measureText(text) / 2 + pad, y + 5f * zoomScale, 5f * zoomScale, 5f * zoomScale, paint)
      paint.color = color; canvas.drawText(text, x - paint.measureText(text) / 2, y, paint)
    }
    if (route != null && !selectionMode) {
      val path = Path(); route.points.forEachIndexed { i, p -> screen(p).let { q -> if (i == 0) path.moveTo(q.x, q.y) else path.lineTo(q.x, q.y) } }
      paint.style = Paint.Style.STROKE; paint.strokeJoin = Paint.Join.ROUND; paint.strokeCap = Paint.Cap.ROUND
      // A wide dark stroke is drawn first and a thin bright one over it, so the route line stays
      // visible over any tile.
      paint.color = Color.rgb(24, 44, 24); paint.strokeWidth = 9f * zoomScale; canvas.drawPath(path, paint)
      paint.color = Color.rgb(206, 255, 105); paint.strokeWidth = 3f * zoomScale; canvas.drawPath(path, paint); paint.style = Paint.Style.FILL
      // A track starts and ends at its first control, so one combined label goes there. Otherwise
      // the first and last route points are labeled apart.
      if (route.isTrack) route.controls.firstOrNull()?.let { screen(it).let { q -> label("START / FINISH", q.x, q.y - 15f * zoomScale, Color.rgb(206, 255, 105)) } }
      else {
        route.points.firstOrNull()?.let { screen(it).let { q -> label("START", q.x, q.y - 15f * zoomScale, Color.WHITE) } }
        route.points.lastOrNull()?.let { screen(it).let { q -> label("FINISH", q.x, q.y - 15f * zoomScale, Color.rgb(206, 255, 105)) } }
      }
    }
    val builderStart = if (selectionMode) selectedStart else null
    if (selectionMode) {
      // The drawn order is start, vias, then the start again when looping or the finish otherwise.
      // With only one point known nothing is joined.
      val order = listOfNotNull(builderStart) + selectedVia + listOfNotNull(if (selectedLoop) builderStart else selectedFinish)
      if (order.size > 1) {
        val path = Path(); order.forEachIndexed { i, p -> screen(p).let { q -> if (i == 0) path.moveTo(q.x, q.y) else path.lineTo(q.x, q.y) } }
        paint.style = Paint.Style.STROKE; paint.strokeWidth = 2f * zoomScale; paint.color = Color.argb(200, 206, 255, 105); paint.pathEffect = DashPathEffect(floatArrayOf(8f * zoomScale, 6f * zoomScale), 0f); canvas.drawPath(path, paint); paint.pathEffect = null; paint.style = Paint.Style.FILL
      }
    }
    // builderStart is null outside selection mode, and so is the finish entry, so these filled
    // markers appear only while building.
    listOf(builderStart to if (selectedLoop) "START / FINISH" else "START", (if (selectedLoop || !selectionMode) null else selectedFinish) to "FINISH").forEach { (p, text) ->
      p?.let { screen(it).let { q -> paint.color = Color.rgb(206, 255, 105); canvas.drawCircle(q.x, q.y, 6f * zoomScale, paint); label(text, q.x, q.y - 15f * zoomScale, Color.WHITE) } }
    }
    val loop = if (selectionMode) selectedLoop else route?.isTrack == true
    // Outside selection mode the first and last controls are the start and finish, so only the
    // ones between count as vias.
    val viaPoints = if (selectionMode) selectedVia else route?.controls.orEmpty().drop(1).dropLast(1)
    viaPoints.forEachIndexed { i, p -> screen(p).let { q ->
      paint.color = Color.WHITE; canvas.drawCircle(q.x, q.y, 5f * zoomScale, paint)
      paint.color = Color.rgb(11, 17, 25); canvas.drawCircle(q.x, q.y, 2f * zoomScale, paint)
      label(if (loop) "CP${i + 1}" else "VIA ${i + 1}", q.x, q.y - 12f * zoomScale, Color.WHITE)
    } }
    // When the player's own live fix is known it is drawn in place of the position the server last
    // reported. A player with neither is skipped.
    if (!selectionMode) store.session?.players?.forEach { driver ->
      val displayPoint = (if (driver.id == store.playerId) store.myPoint ?: driver.point else driver.point) ?: return@forEach
      screen(displayPoint).let { q ->
        val own = driver.id == store.playerId
        // A driver is stale when the server has not updated them for over 10 s. The own marker is
        // never stale while a live fix exists.
        val stale = (!own || store.myPoint == null) && store.age(driver) > 10_000
        if (own) { paint.color = Color.WHITE; canvas.drawCircle(q.x, q.y, 10f * zoomScale, paint) }
        paint.color = if (stale) Color.GRAY else Color.parseColor(driver.color); canvas.drawCircle(q.x, q.y, 7f * zoomScale, paint)
        paint.color = Color.rgb(11, 17, 25); canvas.drawCircle(q.x, q.y, 2.5f * zoomScale, paint)
        label(driver.name + if (stale) " \u00b7 stale" else if (driver.demo) " \u00b7 SIM" else "", q.x, q.y - 14f * zoomScale, if (stale) Color.LTGRAY else Color.WHITE)
      }
    }
    devicePoint?.let { screen(it).let { q -> paint.color = Color.WHITE; canvas.drawCircle(q.x, q.y, 9f * zoomScale, paint); paint.color = Color.rgb(23, 100, 225); canvas.drawCircle(q.x, q.y, 6f * zoomScale, paint) } }
    // A dark bar across the bottom holds the map attribution, and restore ends the clip and
    // translation that were set at the start.
    paint.textSize = 10f * zoomScale; paint.typeface = Typeface.DEFAULT; paint.color = Color.rgb(11, 17, 25); canvas.drawRect(0f, h - 21f * zoomScale, w.toFloat(), h.toFloat(), paint)
    paint.color = Color.LTGRAY; canvas.drawText("\u00a9 OpenStreetMap contributors", 9f * zoomScale, h - 7f * zoomScale, paint); canvas.restore()
  }
}
