/*
 * A latitude/longitude pair in degrees; the distance code converts both to radians itself.
 */
package com.garverio.app

data class Geo(val lat: Double, val lng: Double)
