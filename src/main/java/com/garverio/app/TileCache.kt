package com.garverio.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.IOException
import java.net.URL
import kotlin.concurrent.thread

/**
 * Map tiles from the server, kept in memory and in the app's cache folder. A tile not yet held
 * reads as null while it is fetched once in the background; the store's listeners redraw when it
 * arrives.
 */
class TileCache(private val context: Context) {
    private val tiles = HashMap<String, Bitmap>()
    private val fetching = HashSet<String>()
    private val main = Handler(Looper.getMainLooper())

    fun get(z: Int, x: Int, y: Int): Bitmap? {
        if (z < 0 || x !in 0 until (1 shl z) || y !in 0 until (1 shl z)) return null
        val key = "$z/$x/$y"
        tiles[key]?.let { return it }
        if (!fetching.add(key)) return null
        val file = File(context.cacheDir, "tiles/$z-$x-$y.png")
        val url = context.getGrid().store.server + "/tiles/$key.png"
        thread {
            val bitmap = try {
                if (!file.exists()) { file.parentFile?.mkdirs(); file.writeBytes(URL(url).readBytes()) }
                BitmapFactory.decodeFile(file.path)
            } catch (e: IOException) { null }
            // A failed fetch is tried again on a later draw.
            main.post { fetching.remove(key); if (bitmap != null) { tiles[key] = bitmap; context.getGrid().store.changed() } }
        }
        return null
    }
}
