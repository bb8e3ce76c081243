/*
 * Holds one session's code, host, optional route, players and server time; startsAt may be null.
 */
package com.garverio.app

data class DriveSession(
    val code: String, val hostId: String, val route: DriveRoute?, val players: List<Driver>,
    val demo: Boolean, val serverTime: Long, val startsAt: Long? = null, val routeVersion: Int = 0,
)
