/*
 * Handles one location fix: the first onLocationChanged stops further updates and passes the fix,
 * map, activity and precise flag to MainActivity.centerOnDeviceShow.
 */
package com.garverio.app

import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler

class CenterOnDeviceListener(
    private val handler: Handler,
    private val manager: LocationManager,
    private val target: DriveMap,
    private val activity: MainActivity,
    private val precise: Boolean
) : LocationListener {
    override fun onLocationChanged(location: Location) {
        // Passing null clears every callback and message queued on this handler, not only ones
        // this listener posted, before the result is shown.
        handler.removeCallbacksAndMessages(null); manager.removeUpdates(this)
        MainActivity.centerOnDeviceShow(target, activity, precise, location)
    }
    override fun onProviderEnabled(provider: String) {}
    override fun onProviderDisabled(provider: String) {}
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
}
