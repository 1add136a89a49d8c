/*
 * Checks that the device state report is sent with the bootstrap request when it has changed,
 * through DeviceHealthWorker after a silence, and is kept pending until the server accepts it. The
 * server's request log is matched by prefix, for example "POST /api/mobile/health -> 200 state {".
 */
package hu.dorbenia.presence

import android.Manifest
import hu.dorbenia.presence.Phone.app
import hu.dorbenia.presence.Phone.paired
import hu.dorbenia.presence.Phone.runDueWork
import hu.dorbenia.presence.Phone.tapAndWait
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.PortalServerRule

@RunWith(RobolectricTestRunner::class)
class DeviceHealthTest {
    @get:Rule
    val server = PortalServerRule()

    /**
     * Counts only health posts that carried a state body and were answered with 200.
     */
    private fun healthReports() = server.requests().count { it.startsWith("POST /api/mobile/health -> 200 state {") }

    @Test
    fun deviceStateSentWhenChangedAndAcknowledgedOnlyAfterSuccess() {
        val activity = paired()
        tapAndWait(activity, "3.")
        tapAndWait(activity, "3.")
        val bootstraps = server.requests().filter { it.startsWith("GET /api/mobile/bootstrap -> 200") }
        assertTrue(bootstraps[0].contains(" state {\"v\":\"1.0.0\",\"f\":"))
        // The second bootstrap carries no state, as nothing has changed since the first one was
        // answered with 200.
        assertEquals("GET /api/mobile/bootstrap -> 200", bootstraps[1])

        // Denying background location changes the state again; after after() and before() the log
        // holds only the next request, whose 401 answer leaves the state pending.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        server.after()
        server.before()
        assertEquals("A projektfigyelés nem indítható: A telefon párosítása érvénytelen.", tapAndWait(activity, "3."))
        assertTrue(server.requests().single().startsWith("GET /api/mobile/bootstrap -> 401 state {"))
        assertNotNull(DeviceHealth.pending(app))
    }

    @Test
    fun healthWorkReportsAfterSilence() {
        // Pairing is no authenticated contact, so the phone has been silent.
        paired()
        runDueWork(DeviceHealthWorker::class.java)
        assertEquals(1, healthReports())
    }

    @Test
    fun healthReportIsTriedAtMostHourly() {
        paired()
        server.after()
        // This run between after() and before() leaves no accepted report; the run straight after
        // adds none either, so one attempt holds back the next.
        runDueWork(DeviceHealthWorker::class.java)
        server.before()
        runDueWork(DeviceHealthWorker::class.java)
        assertEquals(0, healthReports())
    }
}
