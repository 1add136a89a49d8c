/*
 * Runs every two hours while a network is connected. It first recovers pending presence uploads,
 * then sends a fallback health report if the device has been silent. It returns success once both
 * steps finish, leaving any retry to the next period.
 */
package hu.dorbenia.presence

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

class DeviceHealthWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        PresenceBatchUploadWorker.recoverPending(applicationContext)
        DeviceHealth.reportIfDue(applicationContext, fallback = true)
        return Result.success()
    }

    companion object {
        fun schedule(context: Context) {
            val request = PeriodicWorkRequest.Builder(DeviceHealthWorker::class.java, 2, TimeUnit.HOURS)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .build()
            // The unique name with UPDATE keeps a single periodic job across repeated schedule
            // calls, updating its spec rather than adding a duplicate.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "dorbenia-device-health",
                ExistingPeriodicWorkPolicy.UPDATE,
                request,
            )
        }
    }
}
