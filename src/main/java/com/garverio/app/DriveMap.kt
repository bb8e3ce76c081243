package com.garverio.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

/** Shows one MapRenderer: a drag pans, a tap hands its point to onTap, and it redraws when the store changes. */
class DriveMap(context: Context) : View(context) {
    val renderer = MapRenderer(context)
    var onTap: ((Geo) -> Unit)? = null
    private var lastX = 0f
    private var lastY = 0f
    private var dragged = false
    private val redraw: () -> Unit = { invalidate() }

    override fun onAttachedToWindow() { super.onAttachedToWindow(); context.getGrid().store.listeners += redraw }
    override fun onDetachedFromWindow() { context.getGrid().store.listeners -= redraw; super.onDetachedFromWindow() }
    override fun onDraw(canvas: Canvas) = renderer.draw(canvas, Rect(0, 0, width, height))

    /** Steps the zoom within what the renderer draws (its fit goes down to 3, its tiles stretch up to 21). */
    fun zoom(step: Int) { renderer.zoom = (renderer.zoom + step).coerceIn(3, 21); renderer.autoFit = false; invalidate() }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> dragged = false
            MotionEvent.ACTION_MOVE -> if (dragged || abs(event.x - lastX) + abs(event.y - lastY) > 12) {
                dragged = true; renderer.autoFit = false; renderer.pan(lastX - event.x, lastY - event.y); invalidate()
            } else return true
            MotionEvent.ACTION_UP -> if (!dragged) onTap?.invoke(renderer.at(event.x, event.y, width, height))
        }
        lastX = event.x; lastY = event.y
        return true
    }
}
