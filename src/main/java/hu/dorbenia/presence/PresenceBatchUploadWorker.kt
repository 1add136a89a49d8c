/*
 * Sends a locally queued set of presence observations to the server in batches, as a WorkManager
 * background job. doWork hashes the installation id and token into a scope. uploadLoop then
 * repeatedly reads a batch for that scope from PresenceOutbox and posts it. It removes only the
 * items the server reports as terminally processed and shows notifications about the outcome. When
 * the server asks for a fresh position, refreshLocation takes one high-accuracy fix and enqueues
 * replacement observations into the same scope with refresh disabled, so they cannot request
 * another refresh.
 */
package hu.dorbenia.presence

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.Operation
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.google.android.gms.location.CurrentLocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await
import java.util.concurrent.TimeUnit

class PresenceBatchUploadWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // With no stored token nothing can be sent, so the job ends as success rather than
        // retrying.
        val token = AppPrefs.token(applicationContext)
            ?: return@withContext Result.success()
        // Every outbox read, enqueue, acknowledge and count below uses this scope, so it is
        // computed once from the token captured here.
        val scope = PresenceObservation.sha256(
            "${AppPrefs.installationId(applicationContext)}:$token",
        )
        val outbox = PresenceOutbox.get(applicationContext)
        try {
            uploadLoop(token, scope, outbox)
        } catch (e: java.util.concurrent.CancellationException) {
            throw e
        } catch (e: ApiException) {
            // Server errors, timeout, rate limiting and 404 are retried with backoff. Any other
            // API status, such as 401, ends the job as success after a notification and leaves the
            // queued items in the outbox.
            if (e.status >= 500 || e.status == 408 || e.status == 429 || e.status == 404) {
                Result.retry()
            } else {
                notifySafely(
                    "A helyjelzések várakoznak",
                    "A kapcsolat ellenőrzése szükséges. A mentett jelzések megmaradtak.",
                )
                Result.success()
            }
        } catch (e: Exception) {
            // Network, JSON or outbox failures all retry, and the unacknowledged items stay
            // queued.
            Log.w("DorbeniaPresence", "A helyjelzések kötegelt küldése később folytatódik.", e)
            Result.retry()
        }
    }

    private suspend fun uploadLoop(
        token: String,
        scope: String,
        outbox: PresenceOutbox,
    ): Result {
        // A run handles at most 12 batches. Anything still queued after that is caught by the
        // count check at the end.
        repeat(12) {
            // The token may change during a run, and the scope was derived from the old one, so
            // the run stops instead of sending with a stale token.
            if (AppPrefs.token(applicationContext) != token) return Result.success()
            val batch = outbox.nextBatch(scope)
            if (batch.isEmpty()) return Result.success()

            val response = ApiClient.request(
                context = applicationContext,
                path = "/api/mobile/presence/batch",
                method = "POST",
                body = PresenceOutbox.batchJson(batch),
                tokenOverride = token,
            )
            // The hint is saved before the results are parsed. If the results array is missing,
            // the exception leads to a retry, but the snapshot is already stored.
            AppPrefs.savePresenceHint(
                applicationContext,
                scope,
                response.optJSONObject("presenceSnapshot"),
            )

            val results = response.getJSONArray("results")
            val byId = batch.associateBy { it.id }
            val acknowledged = LinkedHashSet<String>()
            var recorded = 0
            var rejected = 0
            var review = 0
            var locationLabel = ""
            val refreshItems = mutableListOf<QueuedPresence>()

            for (index in 0 until results.length()) {
                val result = results.getJSONObject(index)
                // A result whose id is unknown, or whose projectId does not match, is skipped, so
                // that item stays unacknowledged.
                val item = byId[result.optString("clientEventId")] ?: continue
                if (result.optString("projectId") != item.projectId) continue
                if (result.optBoolean("retryable")) continue
                val status = result.optString("processingStatus")
                // A non-terminal status leaves the item queued. Because add returns false for a
                // repeated id, a duplicate result is counted only once.
                if (status !in TERMINAL_STATUSES || !acknowledged.add(item.id)) continue
                when (status) {
                    "RECORDED", "RECOVERED" -> {
                        recorded += 1
                        // Only the last label is kept, and it is shown only when exactly one event
                        // was recorded.
                        locationLabel = result.optString("locationLabel")
                    }
                    "REJECTED" -> rejected += 1
                }
                if (result.optBoolean("needsReview")) review += 1
                if (item.allowRefresh && result.optBoolean("refreshNeeded")) {
                    refreshItems += item
                }
            }

            // The refresh runs before acknowledge, so the replacement observations are already
            // queued when the originals are removed.
            if (refreshItems.isNotEmpty()) refreshLocation(outbox, scope, refreshItems)
            outbox.acknowledge(scope, acknowledged)

            if (recorded > 0) {
                // For example, one recorded event with a label shows that label, while three show
                // "3 jelenléti esemény".
                val text = if (recorded == 1 && locationLabel.isNotBlank()) {
                    locationLabel
                } else {
                    "$recorded jelenléti esemény"
                }
                notifySafely("Jelenlét rögzítve", text)
            }
            if (review > 0 || rejected > 0) {
                notifySafely(
                    "Helyjelzés ellenőrizendő",
                    "A telefon elküldte a jelzést, de annak feldolgozásához ellenőrzés szükséges.",
                )
            }
            // If any item in the batch was left unsettled, the run asks for a retry instead of
            // fetching another batch.
            if (acknowledged.size < batch.size) return Result.retry()
        }
        // This point is reached only after 12 full batches, and the remaining queue size decides
        // whether to retry.
        return if (outbox.count(scope) > 0) Result.retry() else Result.success()
    }

    private suspend fun refreshLocation(
        outbox: PresenceOutbox,
        scope: String,
        pending: List<QueuedPresence>,
    ) {
        val now = System.currentTimeMillis()
        // Only observations from the last 10 minutes are refreshed, and timestamps in the future
        // give a negative difference and are excluded. For example, one observed 660 000 ms ago is
        // skipped.
        val current = pending.filter { now - it.observation.observedAt in 0..600_000 }
        if (current.isEmpty()) return

        val location = try {
            val request = CurrentLocationRequest.Builder()
                .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
                .setMaxUpdateAgeMillis(0)
                .setDurationMillis(10_000)
                .build()
            LocationServices.getFusedLocationProviderClient(applicationContext)
                .getCurrentLocation(request, CancellationTokenSource().token)
                .await()
        } catch (e: java.util.concurrent.CancellationException) {
            throw e
        } catch (_: Exception) {
            // A failed or null fix abandons the refresh quietly, and the caller still acknowledges
            // the originals.
            null
        } ?: return

        val capturedAt = System.currentTimeMillis()
        // A fix is used only if its accuracy is between 0 and 100 m and it was taken at most 2
        // minutes before capture. For example, a fix 150 000 ms old is dropped.
        if (
            !location.hasAccuracy() ||
            location.accuracy > 100f ||
            location.accuracy < 0f ||
            capturedAt - location.time !in 0..120_000
        ) {
            return
        }

        // One observation is enqueued per transition and carries every project id of that group.
        current.groupBy { it.observation.transition }.forEach { (transition, items) ->
            val observation = PresenceObservation(
                transition = transition,
                eventAt = location.time,
                measuredAt = location.time,
                observedAt = capturedAt,
                latitude = location.latitude,
                longitude = location.longitude,
                accuracy = location.accuracy.toDouble(),
                staleFix = false,
            )
            outbox.enqueue(scope, observation, items.map { it.projectId }, allowRefresh = false)
        }
    }

    private fun notifySafely(title: String, text: String) {
        // Notification errors are swallowed so they cannot turn a processed batch into a retry.
        runCatching { NotificationHelper.show(applicationContext, title, text) }
    }

    companion object {
        /**
         * APPEND_OR_REPLACE queues the new run after any existing one under the same name. The 30
         * s exponential backoff applies to each Result.retry.
         */
        fun schedule(context: Context, delaySeconds: Long = 0L): Operation =
            WorkManager.getInstance(context).enqueueUniqueWork(
                WORK,
                ExistingWorkPolicy.APPEND_OR_REPLACE,
                OneTimeWorkRequestBuilder<PresenceBatchUploadWorker>()
                    .setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build(),
                    )
                    .setInitialDelay(delaySeconds, TimeUnit.SECONDS)
                    .setBackoffCriteria(
                        BackoffPolicy.EXPONENTIAL,
                        30,
                        TimeUnit.SECONDS,
                    )
                    .build(),
            )

        /**
         * Work is enqueued only when a scope exists and its queue is non-empty. KEEP leaves any
         * existing work under the same name untouched.
         */
        fun recoverPending(context: Context) {
            val scope = PresenceOutbox.scope(context) ?: return
            if (PresenceOutbox.get(context).count(scope) <= 0) return
            WorkManager.getInstance(context).enqueueUniqueWork(
                WORK,
                ExistingWorkPolicy.KEEP,
                OneTimeWorkRequestBuilder<PresenceBatchUploadWorker>()
                    .setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build(),
                    )
                    .setBackoffCriteria(
                        BackoffPolicy.EXPONENTIAL,
                        30,
                        TimeUnit.SECONDS,
                    )
                    .build(),
            )
        }

        private const val WORK = "dorbenia-presence-outbox"

        /**
         * These statuses settle an item, and any other status keeps it in the outbox.
         */
        private val TERMINAL_STATUSES = setOf(
            "RECORDED",
            "RECOVERED",
            "IGNORED",
            "IGNORED_GPS",
            "IGNORED_STATE",
            "IGNORED_BOUNDARY",
            "IGNORED_STALE",
            "REJECTED",
        )
    }
}
