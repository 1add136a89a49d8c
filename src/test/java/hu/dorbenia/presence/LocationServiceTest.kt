/*
 * Drives the app's location service the way a browser does, through TrustedServiceConnection
 * commands, and checks the answers and callbacks it gets back. The @Before step records
 * BrowserStandIn.PACKAGE as the verified provider, so connections from that package are accepted.
 * Location fixes come from PlayServicesStandIn.moveDevice.
 */
package hu.dorbenia.presence

import android.Manifest
import com.google.androidbrowserhelper.trusted.SharedPreferencesTokenStore
import hu.dorbenia.presence.Phone.app
import hu.dorbenia.presence.Phone.grant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.BrowserStandIn
import stubs.PlayServicesStandIn
import stubs.TrustedServiceConnection

@RunWith(RobolectricTestRunner::class)
class LocationServiceTest {
    @Before
    fun browserIsVerifiedProvider() {
        // As opening the web app records it.
        SharedPreferencesTokenStore(app).setVerifiedProvider(BrowserStandIn.PACKAGE, app.packageManager)
    }

    @Test
    fun permissionCheckAnsweredThroughCallback() {
        val browser = TrustedServiceConnection(app)
        // The command succeeds even without the permission; the permission result arrives
        // separately as a callback, false before the grant and true after it.
        assertTrue(browser.command("checkAndroidLocationPermission")!!.getBoolean("success"))
        grant(Manifest.permission.ACCESS_FINE_LOCATION)
        browser.command("checkAndroidLocationPermission")
        assertEquals(
            listOf("checkAndroidLocationPermission" to false, "checkAndroidLocationPermission" to true),
            browser.callbacks.map { it.first to it.second.getBoolean("locationPermissionResult") },
        )
    }

    @Test
    fun locationSentUntilStoppedOrServiceDestroyed() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION)
        val browser = TrustedServiceConnection(app)
        assertTrue(browser.command("startLocation")!!.getBoolean("success"))
        PlayServicesStandIn.moveDevice(app, 47.4990, 19.0436)
        assertEquals("locationResultCallback", browser.callbacks.single().first)
        // The callback carries the latitude given to moveDevice, compared within 1e-9.
        assertEquals(47.4990, browser.callbacks.single().second.getDouble("latitude"), 1e-9)
        assertTrue(browser.command("stopLocation")!!.getBoolean("success"))
        // After stopLocation a move adds no callback.
        PlayServicesStandIn.moveDevice(app, 47.4800, 19.0300)
        assertEquals(1, browser.callbacks.size)
        browser.command("startLocation")
        // Closing the connection while location is running also stops the callbacks, so the count
        // stays at 1.
        browser.close()
        PlayServicesStandIn.moveDevice(app, 47.4990, 19.0436)
        assertEquals(1, browser.callbacks.size)
    }
}
