/*
 * Checks starting project watching with button "3.": one geofence per server project is registered
 * with PlayServicesStandIn, pairing and precise location are required, and the periodic
 * GeofenceRefreshWorker registers them again or, with fine location missing, reports device
 * health.
 */
package hu.dorbenia.presence

import android.Manifest
import hu.dorbenia.presence.Phone.app
import hu.dorbenia.presence.Phone.launch
import hu.dorbenia.presence.Phone.paired
import hu.dorbenia.presence.Phone.runDueWork
import hu.dorbenia.presence.Phone.tapAndWait
import hu.dorbenia.presence.Phone.type
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.PlayServicesStandIn
import stubs.PortalServerRule

@RunWith(RobolectricTestRunner::class)
class ProjectWatchTest {
    @get:Rule
    val server = PortalServerRule()

    @Test
    fun refreshRegistersOneGeofencePerProject() {
        // The three server projects give three geofences in the server's order, the freight one
        // included, and the first has a radius of 150 metres.
        assertEquals("Aktív projektfigyelés: 3 munkaterület.", tapAndWait(paired(), "3."))
        assertEquals(
            listOf("site-lanchid", "site-kelenfold", "freight:csepel"),
            PlayServicesStandIn.geofences.map { it.geofence.requestId },
        )
        assertEquals(150f, PlayServicesStandIn.geofences[0].geofence.radius)
    }

    @Test
    fun refreshNeedsPairingAndFineLocation() {
        val activity = launch().get()
        assertEquals("Előbb párosítsd a telefont.", tapAndWait(activity, "3."))
        type(activity, "ANNA2026")
        tapAndWait(activity, "1.")
        // Paired without any location permission granted, so starting stops at the missing precise
        // location and registers nothing.
        assertEquals("A projektfigyelés nem indítható: A pontos hely engedélye hiányzik.", tapAndWait(activity, "3."))
        assertTrue(PlayServicesStandIn.geofences.isEmpty())
    }

    @Test
    fun periodicRefreshReregistersGeofences() {
        paired()
        // paired() alone registers no geofences, so all three come from the refresh work.
        runDueWork(GeofenceRefreshWorker::class.java)
        assertEquals(3, PlayServicesStandIn.geofences.size)
    }

    @Test
    fun periodicRefreshWithoutLocationReportsHealth() {
        paired()
        // With fine location denied, the refresh registers nothing and posts a health report the
        // server accepts.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        runDueWork(GeofenceRefreshWorker::class.java)
        assertTrue(PlayServicesStandIn.geofences.isEmpty())
        assertTrue(server.requests().any { it.startsWith("POST /api/mobile/health -> 200 state ") })
    }
}
