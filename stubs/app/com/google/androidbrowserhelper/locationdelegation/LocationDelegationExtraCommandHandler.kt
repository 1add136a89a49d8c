/*
 * Stand-in for androidbrowserhelper's locationdelegation module (not served): starts and stops
 * fused location updates for the web app and sends each position through the callback.
 */
package com.google.androidbrowserhelper.locationdelegation

import android.content.Context
import android.os.Bundle
import android.os.Looper
import androidx.browser.trusted.TrustedWebActivityCallbackRemote
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.Priority
import com.google.androidbrowserhelper.trusted.ExtraCommandHandler

class LocationDelegationExtraCommandHandler : ExtraCommandHandler {
    private var updates: LocationCallback? = null

    override fun handleExtraCommand(
        context: Context,
        commandName: String,
        args: Bundle,
        callback: TrustedWebActivityCallbackRemote?,
    ): Bundle {
        val client = com.google.android.gms.location.LocationServices.getFusedLocationProviderClient(context)
        val handled = when (commandName) {
            "startLocation" -> {
                updates?.let { client.removeLocationUpdates(it) }
                val priority = if (args.getBoolean("enableHighAccuracy")) Priority.PRIORITY_HIGH_ACCURACY
                else Priority.PRIORITY_BALANCED_POWER_ACCURACY
                val listener = object : LocationCallback() {
                    override fun onLocationResult(result: LocationResult) {
                        val location = result.lastLocation ?: return
                        callback?.runExtraCallback("locationResultCallback", Bundle().apply {
                            putDouble("latitude", location.latitude)
                            putDouble("longitude", location.longitude)
                            putDouble("accuracy", location.accuracy.toDouble())
                            putLong("timeStamp", location.time)
                        })
                    }
                }
                runCatching {
                    client.requestLocationUpdates(LocationRequest.Builder(priority, 1_000).build(), listener, Looper.getMainLooper())
                }.onSuccess { updates = listener }.isSuccess
            }
            "stopLocation" -> {
                updates?.let { client.removeLocationUpdates(it) }
                updates = null
                true
            }
            else -> false
        }
        return Bundle().apply { putBoolean("success", handled) }
    }
}
