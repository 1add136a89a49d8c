/*
 * Checks that moving the device through PlayServicesStandIn across the registered geofences queues
 * rows in PresenceOutbox and schedules the unique "dorbenia-presence-outbox" upload work with a
 * delay. Each test first pairs and starts project watching, then moves the device and polls the
 * outbox with waitUntil, because the geofence events are handled away from the test thread. The
 * transition and the project decide whether a row is queued and how long its upload waits.
 */
package hu.dorbenia.presence

import androidx.work.WorkInfo
import androidx.work.WorkManager
import hu.dorbenia.presence.Phone.app
import hu.dorbenia.presence.Phone.paired
import hu.dorbenia.presence.Phone.runDueWork
import hu.dorbenia.presence.Phone.tapAndWait
import hu.dorbenia.presence.Phone.waitUntil
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.PlayServicesStandIn
import stubs.PortalServerRule

@RunWith(RobolectricTestRunner::class)
class CrossingTest {
    @get:Rule
    val server = PortalServerRule()

    /**
     * Pairs, then taps the button whose label starts with "3.", which starts watching; returns
     * once the status no longer ends in "…".
     */
    private fun watching() = tapAndWait(paired(), "3.")

    /**
     * Renders each queued row of the current scope as "transition projectId"; the scope is forced
     * non-null, so this presumes a paired phone.
     */
    private fun queued() = PresenceOutbox.get(app).nextBatch(PresenceOutbox.scope(app)!!)
        .map { "${it.observation.transition} ${it.projectId}" }

    /** The delay of the upload waiting to run, once it is scheduled. */
    private fun uploadDelayMinutes(): Long {
        // Only ENQUEUED entries count, so a finished upload under the same unique name is ignored;
        // single() fails if more than one waits.
        val waiting = { WorkManager.getInstance(app).getWorkInfosForUniqueWork("dorbenia-presence-outbox").get().filter { it.state == WorkInfo.State.ENQUEUED } }
        waitUntil { waiting().isNotEmpty() }
        return TimeUnit.MILLISECONDS.toMinutes(waiting().single().initialDelayMillis)
    }

    @Test
    fun crossingQueuesEnterAndExitAndSchedulesUpload() {
        watching()
        PlayServicesStandIn.moveDevice(app, 47.4990, 19.0436)
        waitUntil { queued() == listOf("ENTER site-lanchid") }
        // A plain arrival schedules its upload after two minutes, unlike the fifteen minutes in
        // the last test.
        assertEquals(2, uploadDelayMinutes())
        PlayServicesStandIn.moveDevice(app, 47.4800, 19.0300)
        waitUntil { queued() == listOf("ENTER site-lanchid", "EXIT site-lanchid") }
    }

    @Test
    fun freightExitIsNotQueued() {
        watching()
        PlayServicesStandIn.moveDevice(app, 47.4220, 19.0650)
        waitUntil { queued() == listOf("ENTER freight:csepel") }
        PlayServicesStandIn.moveDevice(app, 47.4400, 19.0650)
        // There is no condition to poll for when nothing must happen, so the test sleeps half a
        // second; the freight exit must leave only the arrival queued.
        Thread.sleep(500)
        assertEquals(listOf("ENTER freight:csepel"), queued())
    }

    @Test
    fun likelyUnpairedExitWaitsFifteenMinutes() {
        watching()
        // An arrival with a poor fix is ignored by the server, which still knows no presence.
        PlayServicesStandIn.moveDevice(app, 47.4990, 19.0436, accuracy = 150f)
        waitUntil { queued().size == 1 }
        // Running the upload empties the outbox even though the arrival was ignored, so the later
        // exit is the only row.
        runDueWork(PresenceBatchUploadWorker::class.java)
        assertEquals(emptyList<String>(), queued())
        PlayServicesStandIn.moveDevice(app, 47.4800, 19.0300)
        waitUntil { queued() == listOf("EXIT site-lanchid") }
        // With no presence known on the server, the exit's upload waits fifteen minutes.
        assertEquals(15, uploadDelayMinutes())
    }
}
