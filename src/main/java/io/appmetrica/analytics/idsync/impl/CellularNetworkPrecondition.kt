/*
 * Holds only when the active network currently reports the cellular transport; it is checked again
 * on each call, just before a request whose config asks for a CELL network would be sent.
 */
package io.appmetrica.analytics.idsync.impl

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import io.appmetrica.analytics.modulesapi.internal.service.ServiceContext

/** Holds only while the device's active network is cellular. */
class CellularNetworkPrecondition(private val serviceContext: ServiceContext) : Precondition {
    override fun isSatisfied(): Boolean {
        val manager = serviceContext.context
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network, or no capabilities for it, counts as not satisfied.
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
    }
}
