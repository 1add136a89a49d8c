/*
 * Stand-in for the browser that opens a Trusted Web Activity: a Custom Tabs service in its own
 * package, installed as the phone's default browser, that warms up and opens sessions, and the
 * browser's side of the web app's TrustedWebActivityService (TrustedServiceConnection).
 */
package stubs

import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import android.os.Bundle
import android.support.customtabs.trusted.ITrustedWebActivityCallback
import android.support.customtabs.trusted.ITrustedWebActivityService
import androidx.browser.customtabs.CustomTabsService
import androidx.browser.customtabs.CustomTabsSessionToken
import androidx.browser.trusted.TrustedWebActivityService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowBinder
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
        const val UID = 10_100

        fun install(app: Application) {
            val packages = shadowOf(app.packageManager)
            val signing = Shadow.newInstanceOf(SigningInfo::class.java)
            shadowOf(signing).setSignatures(arrayOf(Signature("0a0b0c0d")))
            packages.installPackage(PackageInfo().apply {
                packageName = PACKAGE
                applicationInfo = ApplicationInfo().apply { packageName = PACKAGE; uid = UID }
                signingInfo = signing
            })
            packages.setPackagesForUid(UID, PACKAGE)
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

/** The browser binding the web app's TrustedWebActivityService and sending it extra commands. */
class TrustedServiceConnection(app: Application) {
    val callbacks = mutableListOf<Pair<String, Bundle>>()
    private val controller: ServiceController<out Service>
    private val service: ITrustedWebActivityService
    private val callback = object : ITrustedWebActivityCallback.Stub() {
        override fun onExtraCallback(callbackName: String, args: Bundle) {
            callbacks += callbackName to args
        }
    }

    init {
        val intent = Intent(TrustedWebActivityService.ACTION_TRUSTED_WEB_ACTIVITY_SERVICE).setPackage(app.packageName)
        @Suppress("UNCHECKED_CAST")
        val serviceClass = Class.forName(app.packageManager.resolveService(intent, 0)!!.serviceInfo.name) as Class<Service>
        controller = Robolectric.buildService(serviceClass, intent).create()
        service = ITrustedWebActivityService.Stub.asInterface(controller.get().onBind(intent))
    }

    /** Sent from the browser's process, which the service checks against the verified provider. */
    fun command(name: String, args: Bundle = Bundle()): Bundle? {
        ShadowBinder.setCallingUid(BrowserStandIn.UID)
        try {
            return service.extraCommand(name, args, callback.asBinder())
        } finally {
            ShadowBinder.reset()
        }
    }

    fun close() {
        controller.destroy()
    }
}
