/*
 * Checks uploads from PresenceOutbox to the server through PresenceBatchUploadWorker and the
 * single-event PresenceUploadWorker: the state each run ends in, which rows stay pending and which
 * notification the user sees. Tests arrive at the site after pairing and starting watching,
 * enqueue an observation directly, or queue a single-upload work item with input data. runDueWork
 * makes the chosen work due and waits until none of it is running.
 */
package hu.dorbenia.presence

import androidx.work.WorkInfo
import androidx.work.WorkManager
import hu.dorbenia.presence.Phone.app
import hu.dorbenia.presence.Phone.launch
import hu.dorbenia.presence.Phone.notifications
import hu.dorbenia.presence.Phone.paired
import hu.dorbenia.presence.Phone.runDueWork
import hu.dorbenia.presence.Phone.tapAndWait
import hu.dorbenia.presence.Phone.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.PlayServicesStandIn
import stubs.PortalServerRule

@RunWith(RobolectricTestRunner::class)
class UploadTest {
    @get:Rule
    val server = PortalServerRule()

    /**
     * Rows still pending in the paired phone's scope; the scope is forced non-null.
     */
    private fun pending() = PresenceOutbox.get(app).count(PresenceOutbox.scope(app)!!)

    private fun uploads() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("dorbenia-presence-outbox").get()

    /**
     * Pairs, starts watching and arrives at the site with the given accuracy, then waits until the
     * row and its upload work both exist.
     */
    private fun arrived(accuracy: Float = 10f) {
        tapAndWait(paired(), "3.")
        PlayServicesStandIn.moveDevice(app, 47.4990, 19.0436, accuracy)
        waitUntil { pending() == 1 && uploads().isNotEmpty() }
    }

    private fun upload(): WorkInfo {
        runDueWork(PresenceBatchUploadWorker::class.java)
        // Takes the last entry listed under the unique work name.
        return uploads().last()
    }

    @Test
    fun uploadRecordsArrivalAndNotifies() {
        arrived()
        assertEquals(WorkInfo.State.SUCCEEDED, upload().state)
        assertEquals(0, pending())
        assertEquals(listOf("Jelenlét rögzítve: Lánchíd felújítás"), notifications())
    }

    @Test
    fun ignoredFixIsQueuedAgainWithFreshFix() {
        arrived(accuracy = 150f)
        // Same place, better fix: no crossing, but the fresh fix is good now.
        PlayServicesStandIn.moveDevice(app, 47.4990, 19.0436)
        upload()
        assertEquals(0, pending())
        assertEquals(listOf("Jelenlét rögzítve: Lánchíd felújítás"), notifications())
        assertEquals(2, server.requests().count { it.startsWith("POST /api/mobile/presence/batch -> 200") })
    }

    @Test
    fun unreachableServerRetriesAndRefusedTokenEndsKeepingRows() {
        arrived()
        server.after()
        // After after(), the run ends ENQUEUED with one attempt, so an unreachable server leads to
        // a retry.
        val retried = upload()
        assertEquals(WorkInfo.State.ENQUEUED, retried.state)
        assertEquals(1, retried.runAttemptCount)
        // A fresh server no longer knows the phone's token.
        server.before()
        // This run succeeds yet keeps the row pending and tells the user that the saved signals
        // wait for a connection check.
        assertEquals(WorkInfo.State.SUCCEEDED, upload().state)
        assertEquals(1, pending())
        assertEquals(
            listOf("A helyjelzések várakoznak: A kapcsolat ellenőrzése szükséges. A mentett jelzések megmaradtak."),
            notifications(),
        )
    }

    @Test
    fun resumeRecoversPendingAndRejectedEventIsAcknowledged() {
        paired()
        val now = System.currentTimeMillis()
        // The row is added straight to the outbox, so only the launch below can schedule its
        // upload; the server rejects "site-closed", yet the row is acknowledged and a notification
        // asks for a check.
        PresenceOutbox.get(app).enqueue(
            PresenceOutbox.scope(app)!!,
            PresenceObservation("ENTER", now, now, now, 47.4990, 19.0436, 10.0, false),
            listOf("site-closed"),
        )
        launch()
        assertEquals(WorkInfo.State.SUCCEEDED, upload().state)
        assertEquals(0, pending())
        assertEquals(
            listOf("Helyjelzés ellenőrizendő: A telefon elküldte a jelzést, de annak feldolgozásához ellenőrzés szükséges."),
            notifications(),
        )
    }

    /**
     * Queues a single upload for "site-lanchid", makes it due and returns the state of that work
     * item.
     */
    private fun queueSingle(transition: String, id: String, latitude: Double, longitude: Double): WorkInfo {
        val work = Phone.queueSingleUpload(transition, id, "site-lanchid", latitude, longitude)
        runDueWork(PresenceUploadWorker::class.java)
        return WorkManager.getInstance(app).getWorkInfoById(work).get()!!
    }

    @Test
    fun queuedSingleUploadIsRecorded() {
        paired()
        queueSingle("ENTER", "legacy-1", 47.4990, 19.0436)
        assertEquals(listOf("Érkezés rögzítve: Lánchíd felújítás"), notifications())
    }

    @Test
    fun ignoredSingleUploadIsResentWithFreshFix() {
        paired()
        // At 47.4800, 19.0300 the event is not recorded; after the device moves to the site, the
        // next upload with the same distant coordinates is recorded, so it was resent with the
        // device's fresh fix.
        queueSingle("ENTER", "legacy-1", 47.4800, 19.0300)
        assertEquals(listOf("Érkezés ellenőrizendő: A helyjelzés megérkezett, de jelenlét még nem rögzíthető belőle."), notifications())
        PlayServicesStandIn.moveDevice(app, 47.4990, 19.0436)
        queueSingle("ENTER", "legacy-2", 47.4800, 19.0300)
        assertTrue(notifications().contains("Érkezés rögzítve: Lánchíd felújítás"))
    }

    @Test
    fun singleExitIgnoredAtBoundaryIsRetriedOnce() {
        paired()
        // An EXIT at the site coordinates is not recorded: the work stays ENQUEUED with no
        // notification, and only the second run gives up and notifies.
        assertEquals(WorkInfo.State.ENQUEUED, queueSingle("EXIT", "legacy-3", 47.4990, 19.0436).state)
        assertEquals(emptyList<String>(), notifications())
        runDueWork(PresenceUploadWorker::class.java)
        assertEquals(listOf("Távozás ellenőrizendő: A helyjelzés megérkezett, de jelenlét még nem rögzíthető belőle."), notifications())
    }
}
