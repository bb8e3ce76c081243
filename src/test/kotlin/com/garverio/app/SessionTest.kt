/*
 * Covers the welcome and session screens against the local server: creating a session as host,
 * joining an existing code as a driver, refusing bad input before any request, and the host's
 * Start countdown. Other players are simulated through StandIn.post, as their phones would call
 * the server.
 */
package com.garverio.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    @Test fun createOpensTheSessionScreenAsHost() {
        val texts = host().screen().texts()
        assertTrue(texts.toString(), "Session ${app().store.session!!.code} · host" in texts)
        assertTrue("No route yet" in texts && "Route" in texts && "Start" in texts)
    }

    @Test fun joinByCodeOpensTheDriverScreen() {
        val code = StandIn.post("/sessions", """{"name":"Ann"}""").getJSONObject("session").getString("code")
        val screen = launch().screen()
        // The code is typed in lowercase and the join still succeeds.
        screen.type("Your name", "Ben"); screen.type("Session code", code.lowercase()); screen.click("Join session")
        until { app().store.active }
        assertTrue("Session $code · driver" in screen.texts())
        assertFalse(screen.find("Start").isShown)
        // The player row joins names with " · ", host first.
        assertEquals("Ann · Ben", screen.find("Ann").text)
    }

    @Test fun welcomeAsksForNameAndCodeAndShowsTheServersRefusal() {
        val screen = launch().screen(); val joins = StandIn.requests("/join")
        screen.click("Create session"); assertTrue("Enter your name" in screen.texts())
        screen.type("Your name", "Ben"); screen.click("Join session"); assertTrue("Enter the session code" in screen.texts())
        // Neither missing field sent a /join request.
        assertEquals(joins, StandIn.requests("/join"))
        screen.type("Session code", "QQ9"); screen.click("Join session")
        until { "No session QQ9" in screen.texts() }
        assertFalse(app().store.active)
    }

    @Test fun hostStartsTheCountdown() {
        val screen = host().screen()
        StandIn.post("/sessions/${app().store.session!!.code}/join", """{"name":"Ben"}""")
        screen.click("Start")
        // A countdown label starting "Starts in 1" must appear within the wait.
        until { screen.texts().any { it.startsWith("Starts in 1") } }
        assertTrue("Ann · Ben" in screen.texts())
    }
}
