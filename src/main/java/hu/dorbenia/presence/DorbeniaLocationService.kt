/*
 * Trusted-web-activity delegation service that answers the permission-check command itself and
 * passes other commands to the base service. There, the registered location handler serves the
 * location commands. It tracks whether location updates started successfully, so onDestroy can
 * stop them when no stopLocation arrived.
 */
package hu.dorbenia.presence

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.browser.trusted.TrustedWebActivityCallbackRemote
import androidx.core.content.ContextCompat
import com.google.androidbrowserhelper.locationdelegation.LocationDelegationExtraCommandHandler
import com.google.androidbrowserhelper.trusted.DelegationService

class DorbeniaLocationService : DelegationService() {
    private val locationHandler = LocationDelegationExtraCommandHandler()
    /**
     * True from a successful startLocation until any stopLocation.
     */
    private var locationStarted = false

    init {
        // Registered at construction so the handler is in place before the first command arrives.
        registerExtraCommandHandler(locationHandler)
    }

    override fun onExtraCommand(
        commandName: String,
        args: Bundle,
        callback: TrustedWebActivityCallbackRemote?,
    ): Bundle {
        if (commandName == "checkAndroidLocationPermission") {
            val granted = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION,
            ) == PackageManager.PERMISSION_GRANTED
            // The permission result travels through the callback; the returned bundle only reports
            // that the command was handled.
            callback?.runExtraCallback(
                commandName,
                Bundle().apply { putBoolean("locationPermissionResult", granted) },
            )
            return Bundle().apply { putBoolean("success", true) }
        }

        // A null result becomes an empty bundle, whose "success" reads false.
        val result = super.onExtraCommand(commandName, args, callback) ?: Bundle.EMPTY
        if (commandName == "startLocation" && result.getBoolean("success")) {
            locationStarted = true
        }
        // Cleared on any stopLocation, whatever its result.
        if (commandName == "stopLocation") locationStarted = false
        return result
    }

    override fun onDestroy() {
        if (locationStarted) {
            // Stops updates so they don't outlive the service; there is no client left to call
            // back, hence the null callback.
            locationHandler.handleExtraCommand(this, "stopLocation", Bundle.EMPTY, null)
        }
        super.onDestroy()
    }
}
