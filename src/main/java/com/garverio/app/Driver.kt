package com.garverio.app

/** A driver in the session. Progress is null until the driver has any recorded progress. */
data class Driver(val id: String, val name: String, val color: String, val point: Geo?,
                  val speed: Double?, val accuracy: Double?, val updatedAt: Long,
                  val demo: Boolean, val progress: LapProgress? = null)
