/*
 * Checks the car dashboard built by dashboard(): the surface must show drawn START, FINISH and Ben
 * text and a path, the header must give the not-started status, and the standings must list only
 * Ben, as 1.
 */
package com.garverio.app

import androidx.car.app.model.ListTemplate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CarTest {
    @Test fun dashboardDrawsTheRouteAndCarsAndShowsTheStandings() {
        val (template, canvas) = dashboard()
        // Gathers every text drawn on the canvas, in order, through the Robolectric shadow.
        val drawn = (0 until shadowOf(canvas).textHistoryCount).map { shadowOf(canvas).getDrawnTextEvent(it).text }
        assertTrue(drawn.toString(), drawn.containsAll(listOf("START", "FINISH", "Ben")))
        assertTrue(shadowOf(canvas).hasDrawnPath())
        val list = template.contentTemplate as ListTemplate
        assertEquals("Not started · cross START to begin", list.header!!.title)
        assertEquals(listOf("1. Ben"), list.singleList!!.items.map { it.title })
    }
}
