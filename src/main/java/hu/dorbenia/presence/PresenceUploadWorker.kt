/*
 * Posts one ENTER or EXIT presence event, built from the worker's input data, and acts on the
 * server's processingStatus. On IGNORED_GPS it requests one fresh high-accuracy fix and, if
 * accurate enough, resends a copy, keeping the newer response. An EXIT still ignored at the
 * boundary is retried once; otherwise a recorded or needs-checking notification is shown. Status
 * 5xx, 408, 429 and unexpected exceptions return retry, while other API errors are shown and end
 * the work.
 */
package hu.dorbenia.presence

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.google.android.gms.location.CurrentLocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import kotlinx.coroutines.tasks.await
import org.json.JSONObject
import java.time.Instant
import java.util.concurrent.CancellationException

class PresenceUploadWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val transition = inputData.getString("transition")
        // Only the exact string ENTER picks the first label; EXIT, any other value and a missing
        // transition all pick the second.
        val action = if (transition == "ENTER") "Érkezés" else "Távozás"
        return try {
            // A missing value reads as NaN, so missing, NaN and infinite values all become null.
            // JSONObject then leaves the key out.
            val latitude = inputData.getDouble("latitude", Double.NaN)
                .takeIf { it.isFinite() }
            val longitude = inputData.getDouble("longitude", Double.NaN)
                .takeIf { it.isFinite() }
            val accuracy = inputData.getDouble("accuracy", Double.NaN)
                .takeIf { it.isFinite() }
            // getString returns null for absent keys, and put with a null value drops that key
            // rather than sending JSON null.
            val payload = JSONObject()
                .put("clientEventId", inputData.getString("clientEventId"))
                .put("projectId", inputData.getString("projectId"))
                .put("transition", transition)
                .put("eventAt", inputData.getString("eventAt"))
                .put("measuredAt", inputData.getString("measuredAt"))
                .put("observedAt", inputData.getString("observedAt"))
                .put("staleFix", inputData.getBoolean("staleFix", false))
                .put("latitude", latitude)
                .put("longitude", longitude)
                .put("accuracy", accuracy)
            var response = ApiClient.request(applicationContext, "/api/mobile/presence", "POST", payload)
            if (response.optString("processingStatus") == "IGNORED_GPS") {
                try {
                    // A max update age of 0 rejects cached locations, so only a new fix within 10
                    // seconds counts; the token is never cancelled.
                    val freshFix = LocationServices.getFusedLocationProviderClient(applicationContext)
                        .getCurrentLocation(
                            CurrentLocationRequest.Builder()
                                .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
                                .setMaxUpdateAgeMillis(0)
                                .setDurationMillis(10_000)
                                .build(),
                            CancellationTokenSource().token
                        )
                        .await()
                    // A fix without accuracy or coarser than 100 m, for example 150 m, is dropped
                    // and the first response stands.
                    if (freshFix != null && freshFix.hasAccuracy() && freshFix.accuracy <= 100f) {
                        // Copying through toString leaves the original payload unchanged; the
                        // suffixed clientEventId gives the resend its own event id, distinct from
                        // the first post.
                        val freshPayload = JSONObject(payload.toString())
                            .put("clientEventId", "${inputData.getString("clientEventId")}:fix:${freshFix.time}")
                            .put("eventAt", Instant.ofEpochMilli(freshFix.time).toString())
                            .put("measuredAt", Instant.ofEpochMilli(freshFix.time).toString())
                            .put("observedAt", Instant.now().toString())
                            .put("staleFix", false)
                            .put("latitude", freshFix.latitude)
                            .put("longitude", freshFix.longitude)
                            .put("accuracy", freshFix.accuracy)
                        response = ApiClient.request(
                            applicationContext,
                            "/api/mobile/presence",
                            "POST",
                            freshPayload
                        )
                    }
                } catch (error: CancellationException) {
                    // Rethrown so cancellation is not swallowed by the generic Exception catch
                    // below.
                    throw error
                } catch (error: SecurityException) {
                    // No location permission: keep the original response
                } catch (error: Exception) {
                    // Fresh fix or resend failed: keep the original response
                }
            }
            // runAttemptCount 0 limits this to the first run; if the retried run gets the same
            // answer, it falls through to the needs-checking notification.
            if (
                transition == "EXIT" &&
                response.optString("processingStatus") == "IGNORED_GPS" &&
                response.optString("signalStatus") == "IGNORED_BOUNDARY" &&
                runAttemptCount == 0
            ) {
                return Result.retry()
            }
            if (response.optString("processingStatus") in listOf("RECORDED", "RECOVERED")) {
                NotificationHelper.show(
                    applicationContext,
                    "$action rögzítve",
                    response.optString("locationLabel", "Munkaterület")
                )
            } else {
                NotificationHelper.show(
                    applicationContext,
                    "$action ellenőrizendő",
                    "A helyjelzés megérkezett, de jelenlét még nem rögzíthető belőle."
                )
            }
            Result.success()
        } catch (error: CancellationException) {
            throw error
        } catch (error: ApiException) {
            // For example, 503, 408 and 429 retry, while 400 or 404 shows the error and returns
            // success, so that event is not sent again.
            if (error.status >= 500 || error.status == 408 || error.status == 429) {
                Result.retry()
            } else {
                NotificationHelper.show(
                    applicationContext,
                    "Helyjelzés nem menthető",
                    error.message ?: ""
                )
                Result.success()
            }
        } catch (error: Exception) {
            // Any other failure, including a network error, is treated as transient.
            Result.retry()
        }
    }
}
