/*
 * Covers the setup screen's first two steps: pairing with a one-time code through button "1." and
 * asking for location permissions through button "2.". Pairing stores the display name and token
 * in AppPrefs and schedules GeofenceRefreshWorker and DeviceHealthWorker work, found by their
 * class-name tags. The permission test answers the system dialog with answerPermissions and steps
 * from refused, to granted with a trip to the app's settings page, to background location granted.
 */
package hu.dorbenia.presence

import android.Manifest
import android.content.Intent
import android.provider.Settings
import hu.dorbenia.presence.Phone.answerPermissions
import hu.dorbenia.presence.Phone.app
import hu.dorbenia.presence.Phone.grant
import hu.dorbenia.presence.Phone.launch
import hu.dorbenia.presence.Phone.status
import hu.dorbenia.presence.Phone.tapAndWait
import hu.dorbenia.presence.Phone.type
import hu.dorbenia.presence.Phone.workInfos
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.PortalServerRule

@RunWith(RobolectricTestRunner::class)
class PairingTest {
    @get:Rule
    val server = PortalServerRule()

    @Test
    fun pairsWithOneTimeCodeAndSchedulesWork() {
        val activity = launch().get()
        assertEquals("A telefon még nincs párosítva.", status(activity))
        // Pairing succeeds although the code is typed as " anna 2026" rather than "ANNA2026".
        type(activity, " anna 2026")
        assertEquals("Sikeres párosítás: Kovács Anna. Add meg a helyengedélyeket.", tapAndWait(activity, "1."))
        assertEquals("Kovács Anna", AppPrefs.displayName(app))
        assertNotNull(AppPrefs.token(app))
        val work = workInfos().flatMap { it.tags }
        assertTrue(work.contains(GeofenceRefreshWorker::class.java.name))
        assertTrue(work.contains(DeviceHealthWorker::class.java.name))
    }

    @Test
    fun emptyCodePromptsAndUsedCodeShowsServerError() {
        val activity = launch().get()
        // With nothing typed, the tap only shows the prompt for the code.
        assertEquals("Írd be a vezetőtől kapott párosítókódot.", tapAndWait(activity, "1."))
        type(activity, "ANNA2026")
        tapAndWait(activity, "1.")
        // The first pairing uses the code up; the second try shows the server's error and leaves
        // the first token in place.
        val token = AppPrefs.token(app)
        type(activity, "ANNA2026")
        assertEquals("Párosítási hiba: Érvénytelen vagy már felhasznált párosítókód.", tapAndWait(activity, "1."))
        assertEquals(token, AppPrefs.token(app))
    }

    @Test
    fun locationPermissionsRefusedThenAlwaysThenGranted() {
        val activity = launch().get()
        tapAndWait(activity, "2.")
        // Refusing all: the single dialog asked for fine, coarse and notification permissions, in
        // that order, and not for background location.
        val asked = answerPermissions(activity, emptySet())
        assertEquals(
            listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS),
            asked,
        )
        assertTrue(status(activity).startsWith("A pontos hely engedélye szükséges"))

        tapAndWait(activity, "2.")
        // Granting all three makes the activity open its details page in the system settings,
        // where background location must be allowed by hand.
        answerPermissions(activity, asked.toSet())
        assertTrue(status(activity).startsWith("A tankolás helyengedélye rendben."))
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:hu.dorbenia.presence", settings.dataString)

        grant(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        // Once background location is granted, the tap reports everything in order and opens no
        // settings page.
        shadowOf(activity).clearNextStartedActivities()
        assertTrue(tapAndWait(activity, "2.").startsWith("A közös helyengedély már rendben."))
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
