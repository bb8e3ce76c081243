/*
 * Immutable lap state: two counts plus optional start, finish and pass timestamps.
 */
package com.garverio.app

data class LapProgress(
    val laps: Int,
    val next: Int,
    val startedAt: Long?,
    val finishedAt: Long?,
    val passedAt: Long? = null,
)
