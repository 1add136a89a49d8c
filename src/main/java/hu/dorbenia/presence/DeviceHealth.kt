/*
 * Builds a JSON snapshot of the app version, a bitmask of location, permission, battery and
 * background state, and a count of queued presence work, then decides whether it must be sent.
 * pending yields it when forced, when it differs from the last acknowledged value, or when 12
 * hours have passed since that acknowledgement. ApiClient sends it as a header, calls acknowledged
 * after success and contacted after any successful authenticated call. reportIfDue posts to the
 * health endpoint itself, at most one attempt per hour; in fallback mode it posts only after two
 * hours without contact.
 */
package hu.dorbenia.presence

import android.Manifest
import android.app.ActivityManager
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Build
import android.os.PowerManager
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import androidx.work.WorkManager
import org.json.JSONObject

object DeviceHealth {
    private const val INTERVAL = 12 * 60 * 60 * 1000L

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("dorbenia-device-health", Context.MODE_PRIVATE)

    fun pending(context: Context, force: Boolean = false): String? {
        // Without a device token nothing is reported.
        AppPrefs.token(context) ?: return null
        // Bit flags describing location, permission and background-execution state
        var flags = 0
        val locationManager = context.getSystemService(LocationManager::class.java)
        if (locationManager != null && LocationManagerCompat.isLocationEnabled(locationManager)) flags = flags or 1
        if (permissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)) flags = flags or 2
        // Before Android Q there is no separate background permission, so bit 4 counts as held
        // there. Example: location on, fine permission, Android 9, not exempt from optimisation,
        // not restricted, data saver off gives 1+2+4+32 = 39.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
            permissionGranted(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        ) flags = flags or 4
        val powerManager = context.getSystemService(PowerManager::class.java)
        if (powerManager != null && powerManager.isIgnoringBatteryOptimizations(context.packageName)) flags = flags or 8
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val activityManager = context.getSystemService(ActivityManager::class.java)
            // Unlike the other bits, 16 is set when the app is background-restricted.
            if (activityManager != null && activityManager.isBackgroundRestricted) flags = flags or 16
        }
        val connectivityManager = context.getSystemService(ConnectivityManager::class.java)
        // Bit 32 is set unless data saver is on and restricting this app; a missing manager also
        // sets it.
        if (connectivityManager == null ||
            connectivityManager.restrictBackgroundStatus !=
            ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED
        ) flags = flags or 32

        // get() waits on the calling thread for WorkManager. Unfinished upload jobs plus outbox
        // snapshots for the current scope are summed and capped at 10000; any failure counts as 0.
        val queue = try {
            val work = WorkManager.getInstance(context)
                .getWorkInfosByTag(PresenceUploadWorker::class.java.name).get()
                .count { !it.state.isFinished }
            val scope = PresenceOutbox.scope(context)
            val pendingSnapshots = scope?.let { PresenceOutbox.get(context).count(it) } ?: 0
            (work + pendingSnapshots).coerceAtMost(10_000)
        } catch (_: Exception) {
            0
        }
        // Compared as a whole string, so any change, such as q going from 3 to 4, makes the
        // snapshot due again.
        val value = JSONObject()
            .put("v", context.packageManager.getPackageInfo(context.packageName, 0).versionName)
            .put("f", flags)
            .put("q", queue)
            .toString()

        val current = prefs(context)
        // sentAt defaults to 0, so the first snapshot after pairing is always due.
        return if (
            force ||
            value != current.getString("value", null) ||
            System.currentTimeMillis() - current.getLong("sentAt", 0) >= INTERVAL
        ) value else null
    }

    private fun permissionGranted(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    fun acknowledged(context: Context, value: String) {
        prefs(context).edit()
            .putString("value", value)
            .putLong("sentAt", System.currentTimeMillis())
            .apply()
    }

    fun contacted(context: Context) {
        prefs(context).edit().putLong("contactAt", System.currentTimeMillis()).apply()
    }

    /**
     * Also true when no contact was ever recorded, since contactAt then reads 0.
     */
    fun silent(context: Context): Boolean =
        System.currentTimeMillis() - prefs(context).getLong("contactAt", 0) >= 2 * 60 * 60 * 1000L

    @Synchronized
    fun reportIfDue(context: Context, fallback: Boolean = false) {
        AppPrefs.token(context) ?: return
        if (fallback && !silent(context)) return
        // Fallback forces the snapshot, so a silent device reports even when nothing changed.
        pending(context, force = fallback) ?: return
        val current = prefs(context)
        if (System.currentTimeMillis() - current.getLong("attemptAt", 0) < 60 * 60 * 1000L) return
        // The attempt time is saved before the request, so a failed request also waits the full
        // hour.
        current.edit().putLong("attemptAt", System.currentTimeMillis()).apply()
        try {
            // The empty body is enough: ApiClient forces the snapshot header for this path and
            // acknowledges it on success. Errors are ignored until the next allowed attempt.
            ApiClient.request(context, "/api/mobile/health", "POST", JSONObject())
        } catch (_: Exception) {
        }
    }
}
