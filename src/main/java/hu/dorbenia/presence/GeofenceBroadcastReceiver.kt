/*
 * Turns a geofence enter or exit broadcast into a presence observation, queues it in the outbox
 * and schedules a batch upload. onReceive drops errored events, other transition types, events
 * with no outbox scope and events with no geofence ids. The observation is built on the main
 * thread from the triggering location. goAsync then keeps the broadcast alive while the enqueue
 * and the upload scheduling run on the IO dispatcher, and the finally block ends the broadcast.
 */
package hu.dorbenia.presence

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.SystemClock
import android.util.Log

import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class GeofenceBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val event = GeofencingEvent.fromIntent(intent) ?: return
        if (event.hasError()) return
        val type = when (event.geofenceTransition) {
            Geofence.GEOFENCE_TRANSITION_ENTER -> "ENTER"
            Geofence.GEOFENCE_TRANSITION_EXIT -> "EXIT"
            else -> return
        }
        val scope = PresenceOutbox.scope(context) ?: return

        val location: Location? = event.triggeringLocation
        val observedAt = System.currentTimeMillis()
        // Both timestamps come from the elapsed-realtime clock, so a change to the wall clock does
        // not affect the age. For example, a fix taken 30 s before the broadcast gives 30000.
        val fixAgeMs = location?.let {
            (SystemClock.elapsedRealtimeNanos() - it.elapsedRealtimeNanos) / 1_000_000L
        }
        val locationTimeMs = location?.time
        // The fix counts as usable only when its age is between 0 and 120000 ms inclusive. A
        // 150000 ms old fix, or a negative age, makes it unusable, and eventAt then falls back to
        // observedAt.
        val fixIsUsable = fixAgeMs != null && fixAgeMs in 0..2 * 60_000
        // Several geofences with the same request id collapse to one project.
        val projects = event.triggeringGeofences.orEmpty()
            .map { it.requestId }
            .distinct()
        if (projects.isEmpty()) return

        // Use the provider fix time when the fix is recent enough, otherwise
        // the time the device observed the event.
        val observation = PresenceObservation(
            transition = type,
            eventAt = if (fixIsUsable && locationTimeMs != null) locationTimeMs else observedAt,
            measuredAt = locationTimeMs,
            observedAt = observedAt,
            latitude = location?.latitude?.takeIf { it.isFinite() },
            longitude = location?.longitude?.takeIf { it.isFinite() },
            accuracy = location
                ?.takeIf { it.hasAccuracy() }
                ?.accuracy
                ?.toDouble()
                ?.takeIf { it.isFinite() },
            staleFix = location != null && !fixIsUsable,
        )

        // The pending result must be finished exactly once, which the finally block guarantees
        // even when the coroutine fails.
        val pendingResult = goAsync()
        // Work continues off the main thread; the broadcast is finished when done.
        val appContext = context.applicationContext
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val outbox = PresenceOutbox.get(appContext)
                // The return value is how many entries were inserted; zero means nothing new, so
                // no upload is scheduled.
                val inserted = outbox.enqueue(scope, observation, projects)
                if (inserted > 0) {
                    // A 15 minute delay applies only to an exit the prefs judge likely unpaired
                    // when no later-queued arrival exists; otherwise 2 minutes. The call takes
                    // seconds, so the delays are 900 and 120.
                    val delayMinutes = if (
                        type == "EXIT" &&
                        AppPrefs.likelyUnpairedExits(appContext, scope, projects, observedAt) &&
                        // Wait longer for a likely unpaired exit unless an
                        // arrival is already queued for these projects.
                        !outbox.hasPendingArrival(scope, projects, observation.eventAt)
                    ) {
                        15L
                    } else {
                        2L
                    }
                    // Blocking on the operation result keeps the broadcast open until the request
                    // is accepted, and routes any scheduling failure into the catch.
                    PresenceBatchUploadWorker.schedule(appContext, delayMinutes * 60)
                        .result
                        .get()
                }
            } catch (error: Exception) {
                // The observation may already be queued when this is logged.
                Log.w(
                    "DorbeniaPresence",
                    "A helyjelzés háttérütemezése megszakadt.",
                    error,
                )
            } finally {
                pendingResult.finish()
            }
        }
    }
}
