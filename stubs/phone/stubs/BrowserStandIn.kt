/*
 * Stand-in for the browser that opens a Trusted Web Activity: a Custom Tabs service in its own
 * package, installed as the phone's default browser, that warms up and opens sessions.
 */
package stubs

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import android.os.Bundle
import androidx.browser.customtabs.CustomTabsService
import androidx.browser.customtabs.CustomTabsSessionToken
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

class BrowserStandIn : CustomTabsService() {
    override fun warmup(flags: Long) = true
    override fun newSession(sessionToken: CustomTabsSessionToken) = true
    override fun mayLaunchUrl(sessionToken: CustomTabsSessionToken, url: Uri?, extras: Bundle?, otherLikelyBundles: MutableList<Bundle>?) = false
    override fun extraCommand(commandName: String, args: Bundle?): Bundle? = null
    override fun updateVisuals(sessionToken: CustomTabsSessionToken, bundle: Bundle?) = false
    override fun requestPostMessageChannel(sessionToken: CustomTabsSessionToken, postMessageOrigin: Uri) = false
    override fun postMessage(sessionToken: CustomTabsSessionToken, message: String, extras: Bundle?) = RESULT_FAILURE_DISALLOWED
    override fun validateRelationship(sessionToken: CustomTabsSessionToken, relation: Int, origin: Uri, extras: Bundle?) = false
    override fun receiveFile(sessionToken: CustomTabsSessionToken, uri: Uri, purpose: Int, extras: Bundle?) = false

    companion object {
        const val PACKAGE = "org.example.browser"

        fun install(app: Application) {
            val packages = shadowOf(app.packageManager)
            val signing = Shadow.newInstanceOf(SigningInfo::class.java)
            shadowOf(signing).setSignatures(arrayOf(Signature("0a0b0c0d")))
            packages.installPackage(PackageInfo().apply {
                packageName = PACKAGE
                applicationInfo = ApplicationInfo().apply { packageName = PACKAGE }
                signingInfo = signing
            })
            val browser = ComponentName(PACKAGE, "$PACKAGE.BrowserActivity")
            packages.addActivityIfNotPresent(browser)
            packages.addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addCategory(Intent.CATEGORY_BROWSABLE)
                addDataScheme("http")
                addDataScheme("https")
            })
            val service = ComponentName(PACKAGE, BrowserStandIn::class.java.name)
            packages.addServiceIfNotPresent(service)
            packages.addIntentFilterForService(service, IntentFilter(ACTION_CUSTOM_TABS_CONNECTION))
            val connect = Intent(ACTION_CUSTOM_TABS_CONNECTION).setPackage(PACKAGE)
            val binder = Robolectric.setupService(BrowserStandIn::class.java).onBind(connect)
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(connect, service, binder)
        }
    }
}
