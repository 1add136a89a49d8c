/*
 * Checks the handoff from MainActivity to the web app in a Trusted Web Activity: tapping "4." or
 * opening a link makes the activity finish after starting a VIEW intent for BrowserStandIn.PACKAGE
 * on a handoff URL. The tests cover the intent's extras and returnTo path, the need for pairing,
 * precise location and an enabled browser, and that once setup is complete a later launch opens
 * the web app at once.
 */
package hu.dorbenia.presence

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import com.google.androidbrowserhelper.trusted.SharedPreferencesTokenStore
import hu.dorbenia.presence.Phone.app
import hu.dorbenia.presence.Phone.launch
import hu.dorbenia.presence.Phone.paired
import hu.dorbenia.presence.Phone.settle
import hu.dorbenia.presence.Phone.tap
import hu.dorbenia.presence.Phone.tapAndWait
import hu.dorbenia.presence.Phone.texts
import hu.dorbenia.presence.Phone.type
import hu.dorbenia.presence.Phone.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.BrowserStandIn
import stubs.PortalServerRule

@RunWith(RobolectricTestRunner::class)
class WebAppTest {
    @get:Rule
    val server = PortalServerRule()

    /** Taps the button and gives back the Trusted Web Activity intent the browser is asked to open. */
    private fun openWebApp(activity: MainActivity, button: String = "4."): Intent {
        tap(activity, button)
        return opened(activity)
    }

    private fun opened(activity: MainActivity): Intent {
        // The handoff is done when the activity finishes; the intent it started is read only then.
        waitUntil { activity.isFinishing }
        return shadowOf(activity).nextStartedActivity
    }

    /** The user turns the default browser off, or back on. */
    private fun browserEnabled(enabled: Boolean) = app.packageManager.setComponentEnabledSetting(
        ComponentName(BrowserStandIn.PACKAGE, "${BrowserStandIn.PACKAGE}.BrowserActivity"),
        if (enabled) PackageManager.COMPONENT_ENABLED_STATE_ENABLED else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        0,
    )

    @Test
    fun opensTrustedWebActivityOnHandoffUrl() {
        val twa = openWebApp(paired())
        assertEquals(Intent.ACTION_VIEW, twa.action)
        assertEquals(BrowserStandIn.PACKAGE, twa.`package`)
        // The handoff path ends in 32 lowercase hex characters, and returnTo is "/" encoded as
        // %2F.
        assertTrue(twa.dataString!!.matches(Regex("https://app\\.acme\\.example/mobile/handoff/[0-9a-f]{32}\\?returnTo=%2F")))
        assertTrue(twa.getBooleanExtra("android.support.customtabs.extra.LAUNCH_AS_TRUSTED_WEB_ACTIVITY", false))
        assertTrue(twa.extras!!.containsKey(CustomTabsIntent.EXTRA_SESSION))
        // The handoff marks setup complete and saves the browser as the verified provider in the
        // token store.
        assertTrue(AppPrefs.setupComplete(app))
        assertTrue(SharedPreferencesTokenStore(app).load()!!.matches(BrowserStandIn.PACKAGE, app.packageManager))
    }

    @Test
    fun httpsLinkToWebAppBecomesReturnPath() {
        paired()
        val link = launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://app.acme.example/jobs/7?tab=log"))).get()
        // The https link's path and query come back encoded as returnTo "/jobs/7?tab=log".
        assertTrue(openWebApp(link).dataString!!.endsWith("?returnTo=%2Fjobs%2F7%3Ftab%3Dlog"))
        // Set up now, so the app opens the web app at once.
        val other = launch(Intent(Intent.ACTION_VIEW, Uri.parse("http://app.acme.example/jobs/7"))).get()
        // The http link is not carried over: returnTo stays "/".
        assertTrue(opened(other).dataString!!.endsWith("?returnTo=%2F"))
    }

    @Test
    fun webAppNeedsPairingPreciseLocationAndBrowser() {
        val activity = launch().get()
        assertEquals("Előbb párosítsd a telefont.", tapAndWait(activity, "4."))
        type(activity, "ANNA2026")
        tapAndWait(activity, "1.")
        // Paired but without fine location, the tap opens a permission request that includes fine
        // location and shows that a check is needed.
        assertEquals("A tankolás és a jelenlét közös helyengedélyének ellenőrzése szükséges.", tapAndWait(activity, "4."))
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        Phone.grant(Manifest.permission.ACCESS_FINE_LOCATION)
        browserEnabled(false)
        // With the browser turned off, the tap says a current Chrome is needed and setup stays
        // incomplete.
        assertEquals("A teljes képernyős Acme alkalmazáshoz friss Chrome böngésző szükséges.", tapAndWait(activity, "4."))
        assertFalse(AppPrefs.setupComplete(app))
    }

    @Test
    fun returningLaunchOpensWebAppAtOnceAndRetries() {
        openWebApp(paired())
        browserEnabled(false)
        // Setup is complete, so this launch tries the web app at once; with the browser off, it
        // shows only the title, the message and a retry button.
        val returning = launch().get()
        settle(returning)
        assertEquals(
            listOf("ACME", "A teljes képernyős Acme alkalmazáshoz friss Chrome böngésző szükséges.", "Újrapróbálás"),
            texts(returning),
        )
        browserEnabled(true)
        // "Újra" matches the start of the retry label; with the browser back on, the handoff goes
        // through.
        assertTrue(openWebApp(returning, "Újra").dataString!!.startsWith("https://app.acme.example/mobile/handoff/"))
    }
}
