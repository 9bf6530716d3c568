/*
 * Reads the active network's state through ConnectivityManager and turns it into analytics
 * attributes keyed under transact.network. read handles the permission check and the platform
 * queries. It returns an empty map when the permission is missing, the service or capabilities
 * cannot be read, or any call throws. linkAttributes maps plain booleans, transport ids and the
 * background-restriction status into string and boolean values, with no platform lookups of its
 * own.
 */
package financial.atomic.transact.analytics

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import androidx.core.content.ContextCompat
import financial.atomic.log.Logger

internal object NetworkLinkContext {

    const val KEY_PATH_STATUS = "transact.network.path_status"
    const val KEY_INTERFACE_TYPE = "transact.network.interface_type"
    const val KEY_IS_EXPENSIVE = "transact.network.is_expensive"
    const val KEY_IS_CONSTRAINED = "transact.network.is_constrained"

    private const val TAG = "TransactTracer"

    private val KNOWN_TRANSPORTS = listOf(
        NetworkCapabilities.TRANSPORT_WIFI,
        NetworkCapabilities.TRANSPORT_CELLULAR,
        NetworkCapabilities.TRANSPORT_ETHERNET,
    )

    /**
     * Only Wi-Fi, cellular and Ethernet are tested; a network with only other transports yields an
     * empty set and maps to "other".
     */
    private fun transportsOf(capabilities: NetworkCapabilities?): Set<Int> {
        if (capabilities == null) return emptySet()
        val present = mutableSetOf<Int>()
        for (transport in KNOWN_TRANSPORTS) {
            if (capabilities.hasTransport(transport)) present.add(transport)
        }
        return present
    }

    @SuppressLint("MissingPermission")
    fun read(context: Context): Map<String, Any> {
        // Without this permission, the ConnectivityManager calls below would be refused, so the
        // method returns early with no attributes.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)
            != PackageManager.PERMISSION_GRANTED
        ) {
            Logger.debug(TAG, "Network link unavailable: host lacks ACCESS_NETWORK_STATE")
            return emptyMap()
        }

        return try {
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return emptyMap()
            val activeNetwork = manager.activeNetwork
            val capabilities = activeNetwork?.let { manager.getNetworkCapabilities(it) }
            // getNetworkCapabilities returns null for a network it does not know; reporting
            // nothing is preferred over reporting a network with no details.
            if (activeNetwork != null && capabilities == null) return emptyMap()

            linkAttributes(
                hasActiveNetwork = activeNetwork != null,
                validated = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true,
                transports = transportsOf(capabilities),
                notMetered = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) == true,
                restrictBackgroundStatus = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    manager.restrictBackgroundStatus
                } else {
                    null
                },
            )
        } catch (e: Exception) {
            Logger.warn(TAG, "Could not read network link", e)
            emptyMap()
        }
    }

    internal fun linkAttributes(
        hasActiveNetwork: Boolean,
        validated: Boolean,
        transports: Set<Int>,
        notMetered: Boolean,
        restrictBackgroundStatus: Int?,
    ): Map<String, Any> {
        val attributes = mutableMapOf<String, Any>()

        // No network gives "unsatisfied"; a network that exists but has not passed internet
        // validation, such as a captive portal, gives "requires_connection".
        attributes[KEY_PATH_STATUS] = when {
            !hasActiveNetwork -> "unsatisfied"
            validated -> "satisfied"
            else -> "requires_connection"
        }

        // The order of checks sets precedence, so a network reporting both Wi-Fi and cellular is
        // labelled "wifi".
        attributes[KEY_INTERFACE_TYPE] = when {
            !hasActiveNetwork -> "none"
            transports.contains(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            transports.contains(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            transports.contains(NetworkCapabilities.TRANSPORT_ETHERNET) -> "wired_ethernet"
            else -> "other"
        }

        // Metered means expensive, for example true on a metered cellular link, while having no
        // network at all gives false.
        attributes[KEY_IS_EXPENSIVE] = hasActiveNetwork && !notMetered

        if (restrictBackgroundStatus != null) {
            // True only when Data Saver is on and the app is not on its allowlist; the WHITELISTED
            // and DISABLED statuses give false.
            attributes[KEY_IS_CONSTRAINED] =
                restrictBackgroundStatus == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED
        }

        return attributes
    }
}
