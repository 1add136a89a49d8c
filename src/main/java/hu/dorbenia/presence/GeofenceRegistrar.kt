/*
 * Fetches the bootstrap project list and replaces the device's geofences with one circular region
 * per project. Each region is delivered to GeofenceBroadcastReceiver through a single shared
 * PendingIntent. refresh throws SecurityException when fine location is not granted, which
 * GeofenceRefreshWorker handles. schedulePeriodicRefresh sets up the 12-hour job that calls
 * refresh.
 */
package hu.dorbenia.presence

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager

import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices

import kotlinx.coroutines.tasks.await

import java.util.concurrent.TimeUnit

object GeofenceRegistrar {
    /**
     * The same request code and intent resolve to the same PendingIntent on every call. That lets
     * removeGeofences clear regions added by an earlier refresh. It is mutable so the location
     * service can attach the event extras.
     */
    private fun pendingIntent(context: Context): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            0,
            Intent(context, GeofenceBroadcastReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
        )

    suspend fun refresh(context: Context): Int {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            throw SecurityException("A pontos hely engedélye hiányzik.")
        }

        val scope = PresenceOutbox.scope(context)
        val bootstrap = ApiClient.request(context, "/api/mobile/bootstrap")
        // Store the presence snapshot hint for the current scope.
        scope?.let {
            AppPrefs.savePresenceHint(context, it, bootstrap.optJSONObject("presenceSnapshot"))
        }
        val projects = bootstrap.getJSONArray("projects")
        // A project lacking id, latitude or longitude throws here. That aborts refresh before the
        // old geofences are removed, so they stay registered.
        val geofences = (0 until projects.length()).map { index ->
            val project = projects.getJSONObject(index)
            // The radius defaults to 250 m when the project gives none.
            val radiusMeters = project.optDouble("radiusMeters", 250.0).toFloat()
            Geofence.Builder()
                .setRequestId(project.getString("id"))
                .setCircularRegion(
                    project.getDouble("latitude"),
                    project.getDouble("longitude"),
                    radiusMeters,
                )
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_EXIT)
                // Detect a boundary crossing immediately.
                .setLoiteringDelay(0)
                .setNotificationResponsiveness(3 * 60_000)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .build()
        }

        val client = LocationServices.getGeofencingClient(context)
        // All previous regions are removed first. An empty project list therefore leaves no
        // geofences registered, and the method returns 0.
        client.removeGeofences(pendingIntent(context)).await()
        if (geofences.isNotEmpty()) {
            val request = GeofencingRequest.Builder()
                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                .addGeofences(geofences)
                .build()
            client.addGeofences(request, pendingIntent(context)).await()
        }
        return geofences.size
    }

    fun schedulePeriodicRefresh(context: Context) {
        DeviceHealthWorker.schedule(context)

        // Runs every 12 hours, only while a network connection is available.
        val request = PeriodicWorkRequestBuilder<GeofenceRefreshWorker>(12, TimeUnit.HOURS)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build(),
            )
            .build()

        // The unique name with UPDATE keeps a single periodic job, so repeated calls change its
        // spec instead of queuing duplicates.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "dorbenia-geofence-refresh",
            ExistingPeriodicWorkPolicy.UPDATE,
            request,
        )
    }
}
