/*
 * Foreground service that feeds device location fixes into the store from getGrid(this).
 * onStartCommand checks the store's active flag and fine location permission, posts an ongoing
 * notification, then registers this class as the listener. onLocationChanged filters each fix and
 * hands coordinates, km/h speed or null, and accuracy to store.location. The sharing flag set at
 * start gates every fix, and onDestroy unregisters and resets it.
 */
package com.garverio.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.location.LocationRequest
import android.os.Build
import android.os.IBinder
import android.os.SystemClock

/**
 * lastSent and lastGps hold elapsedRealtime milliseconds of the last accepted fix and the last GPS
 * fix. Fixes under 1800 ms apart are dropped: accepted at 5000, dropped at 6500, accepted at 6900.
 * A speed of 10 m/s becomes 36 km/h only with accuracy of 50 m or better and, if reported, speed
 * accuracy of 3 m/s or better.
 */
class LocationService:Service(),LocationListener{private lateinit var manager:LocationManager;private var lastSent=0L;private var lastGps=0L
override fun onBind(intent:Intent?)=null
/**
 * STOP comes from the notification action. Every path returns START_NOT_STICKY, so the system does
 * not recreate the service after killing it.
 */
override fun onStartCommand(intent:Intent?,flags:Int,startId:Int):Int{if(intent?.action=="STOP"){stopSelf();return START_NOT_STICKY};if(getGrid(this).store.active.not()||checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED){stopSelf();return START_NOT_STICKY}
// Notification id 1 stays up while running, and tapping it opens MainActivity. Recreating channel
// "drive" on each start is harmless because an existing channel keeps its user settings.
getSystemService(NotificationManager::class.java).createNotificationChannel(NotificationChannel("drive","Live drive",NotificationManager.IMPORTANCE_LOW));val stop=PendingIntent.getService(this,1,Intent(this,LocationService::class.java).setAction("STOP"),PendingIntent.FLAG_IMMUTABLE);val open=PendingIntent.getActivity(this,0,Intent(this,MainActivity::class.java),PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE);startForeground(1,Notification.Builder(this,"drive").setContentTitle("Gridline · sharing location").setContentText("Your session can see your location and GPS speed.").setSmallIcon(R.drawable.ic_gridline).setContentIntent(open).setOngoing(true).addAction(Notification.Action.Builder(null,"Stop sharing",stop).build()).build())
// Removing the listener first avoids a duplicate registration when onStartCommand runs again. On
// API 31+ with fused, updates come every 2000 ms and at most every 1000 ms. Otherwise GPS and
// network each report every 2000 ms at any distance.
manager=getSystemService(LocationManager::class.java);try{if(::manager.isInitialized)manager.removeUpdates(this);val providers=manager.allProviders;if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S&&"fused" in providers){manager.requestLocationUpdates("fused",LocationRequest.Builder(2000).setQuality(LocationRequest.QUALITY_HIGH_ACCURACY).setMinUpdateIntervalMillis(1000).build(),mainExecutor,this)}else{listOf(LocationManager.GPS_PROVIDER,LocationManager.NETWORK_PROVIDER).filter{it in providers}.forEach{manager.requestLocationUpdates(it,2000,0f,this)}};
// sharing is set before replaying the newest last-known fix, so onLocationChanged accepts it if it
// is under 10 s old. Any exception, such as a permission failure, sets an error status and stops.
getGrid(this).store.sharing=true;getGrid(this).store.gpsStatus=if(manager.isLocationEnabled)"Finding your location…"else"Turn on device location";providers.mapNotNull{manager.getLastKnownLocation(it)}.maxByOrNull{it.elapsedRealtimeNanos}?.let(::onLocationChanged)}catch(e:Exception){getGrid(this).store.gpsStatus="GPS unavailable. Check location permissions.";stopSelf()};getGrid(this).store.changed();return START_NOT_STICKY}
// Throttles fixes, drops stale ones and network fixes while GPS is fresh, and only trusts speed from accurate fixes.
override fun onLocationChanged(location:Location){if(getGrid(this).store.sharing.not()||getGrid(this).store.active.not())return;val now=SystemClock.elapsedRealtime();if(now-lastSent<1800)return;val ageMs=(SystemClock.elapsedRealtimeNanos()-location.elapsedRealtimeNanos)/1_000_000L;if(ageMs>10_000L)return;if(location.provider==LocationManager.NETWORK_PROVIDER&&now-lastGps<10_000L)return;if(location.provider==LocationManager.GPS_PROVIDER)lastGps=now;lastSent=now;val trustedSpeed=location.hasSpeed()&&location.hasAccuracy()&&location.accuracy<=50f&&(!location.hasSpeedAccuracy()||location.speedAccuracyMetersPerSecond<=3f);val kmh=(if(trustedSpeed)location.speed*3.6 else null)?.takeIf{it in 0.0..500.0};getGrid(this).store.gpsStatus=if(location.accuracy>50f)"Weak GPS · speed unavailable"else"GPS active · ±${location.accuracy.toInt()} m";getGrid(this).store.location(Geo(location.latitude,location.longitude),kmh,location.accuracy)}
/**
 * Fires per provider, so losing network alone also shows this text.
 */
override fun onProviderDisabled(provider:String){getGrid(this).store.gpsStatus="GPS off · readings may be stale";getGrid(this).store.changed()}
override fun onProviderEnabled(provider:String){getGrid(this).store.gpsStatus="Waiting for GPS…";getGrid(this).store.changed()}
/**
 * Later fixes return early because sharing is false.
 */
override fun onDestroy(){if(::manager.isInitialized)manager.removeUpdates(this);getGrid(this).store.sharing=false;getGrid(this).store.gpsStatus="Location sharing is off";getGrid(this).store.location(null);getGrid(this).store.changed();super.onDestroy()}}
