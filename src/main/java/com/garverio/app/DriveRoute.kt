/*
 * Describes a named route; controls default to its points, and gates default to its controls.
 */
package com.garverio.app

data class DriveRoute(
    val name: String,
    val distance: Double,
    val duration: Double,
    val points: List<Geo>,
    val controls: List<Geo> = points,
    val mode: String = "convoy",
    val laps: Int = 1,
    val path: String = "roads",
    val gates: List<Geo> = controls,
) {
    /**
     * Case-sensitive match, so the default convoy mode gives false.
     */
    val isTrack: Boolean get() = mode == "track"
}
