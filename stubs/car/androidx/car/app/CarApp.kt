/*
 * Stand-in for the Car App Library (androidx.car.app), which Maven Central does not serve: only
 * the members that the app and its car host example call. A real car host binds the service and
 * renders the templates; here whoever plays the host calls these members itself.
 */
package androidx.car.app

import android.app.Service
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.IBinder
import android.view.Surface
import androidx.car.app.model.Template
import androidx.car.app.validation.HostValidator

abstract class CarAppService : Service() {
    abstract fun createHostValidator(): HostValidator
    abstract fun onCreateSession(): Session
    override fun onBind(intent: Intent?): IBinder? = null
}

abstract class Session {
    /** Attached by the host when it opens the session. */
    lateinit var carContext: CarContext
    abstract fun onCreateScreen(intent: Intent): Screen
}

class CarContext(base: Context) : ContextWrapper(base) {
    private val appManager = AppManager()
    fun <T : Any> getCarService(serviceClass: Class<T>): T = serviceClass.cast(appManager)!!
}

class AppManager {
    /** The callback that the host hands its surface to. */
    var callback: SurfaceCallback? = null
    fun setSurfaceCallback(surfaceCallback: SurfaceCallback?) { callback = surfaceCallback }
}

interface SurfaceCallback {
    fun onSurfaceAvailable(surfaceContainer: SurfaceContainer) {}
    fun onSurfaceDestroyed(surfaceContainer: SurfaceContainer) {}
}

class SurfaceContainer(val surface: Surface?, val width: Int, val height: Int, val dpi: Int)

abstract class Screen(val carContext: CarContext) {
    abstract fun onGetTemplate(): Template
    /** Asks the host for a new template; this stand-in's host reads onGetTemplate when it shows one. */
    fun invalidate() {}
}
