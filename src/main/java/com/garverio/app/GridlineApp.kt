/*
 * Creates one SessionStore and one TileCache in onCreate, passing this Application as their
 * context.
 */
package com.garverio.app

import android.app.Application
import android.content.Context

fun getGrid(context: Context) = context.getGrid()

class GridlineApp : Application() {
    // Set in onCreate, so reading it any earlier throws.
    lateinit var store: SessionStore
    lateinit var tiles: TileCache
    override fun onCreate() {
        super.onCreate()
        store = SessionStore(this)
        tiles = TileCache(this)
    }
}
