/* Stand-in for the Car App Library's HostValidator (see ../CarApp.kt): no host binds here, so nothing asks it. */
package androidx.car.app.validation

import android.content.Context

/** allowedHosts is null when every host is allowed, else the "digest,package-name" entries. */
class HostValidator private constructor(val allowedHosts: List<String>?) {
    class Builder(private val context: Context) {
        private val hosts = mutableListOf<String>()
        fun addAllowedHosts(allowListedHostsRes: Int) = apply { hosts += context.resources.getStringArray(allowListedHostsRes) }
        fun build() = HostValidator(hosts)
    }

    companion object {
        @JvmField val ALLOW_ALL_HOSTS_VALIDATOR = HostValidator(null)
    }
}
