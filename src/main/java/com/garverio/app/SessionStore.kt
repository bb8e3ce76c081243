package com.garverio.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

const val DEFAULT_SERVER = "https://server.example"

private const val OLD_DEFAULT_SERVER = "https://203.0.113.10/gridline"

fun Context.getGrid() = applicationContext as GridlineApp

fun Geo.json(): JSONObject = JSONObject().put("lat", lat).put("lng", lng)

fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

/**
 * A missing key, a JSON null or a non-finite number all yield null.
 */
fun JSONObject.nullableDouble(key: String) = if (isNull(key)) null else optDouble(key).takeIf { it.isFinite() }

fun JSONArray.geoPoints() = objects().map { Geo(it.getDouble("lat"), it.getDouble("lng")) }
