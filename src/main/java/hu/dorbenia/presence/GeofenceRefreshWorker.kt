/*
 * Recovers pending presence uploads and then re-registers the geofences. A SecurityException, such
 * as missing location permission, reports device health and returns success so it is not retried.
 * Any other failure asks WorkManager to retry.
 */
package hu.dorbenia.presence

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class GeofenceRefreshWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result =
        try {
            // Recover pending uploads before refreshing the geofences.
            PresenceBatchUploadWorker.recoverPending(applicationContext)
            GeofenceRegistrar.refresh(applicationContext)
            Result.success()
        } catch (_: SecurityException) {
            DeviceHealth.reportIfDue(applicationContext)
            Result.success()
        } catch (_: Exception) {
            Result.retry()
        }
}
