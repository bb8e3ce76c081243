/* Stand-in for the Car App Library's HostValidator (see ../CarApp.kt): no host binds here, so nothing asks it. */
package androidx.car.app.validation

import android.content.Context

class HostValidator private constructor(val allowedHosts: Map<String, List<String>>?) {
    class Builder(private val context: Context) {
        private val hosts = mutableMapOf<String, MutableList<String>>()
        /** Reads a string-array of "digest,package-name" entries. */
        fun addAllowedHosts(allowListedHostsRes: Int) = apply {
            context.resources.getStringArray(allowListedHostsRes).forEach { entry -> entry.split(',').let { hosts.getOrPut(it[1].trim()) { mutableListOf() } += it[0].trim() } }
        }
        fun build() = HostValidator(hosts)
    }

    companion object {
        @JvmField val ALLOW_ALL_HOSTS_VALIDATOR = HostValidator(null)
    }
}
