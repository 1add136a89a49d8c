/*
 * Runs a phone's pairing and launch flow. A first-run setup screen lets the user pair with a
 * one-time code, grant location permissions, refresh geofences and open the web app, while a
 * device that is both paired and set up goes straight to a launch screen and the web app. Pairing
 * stores the returned token through AppPrefs and also sets it as a session cookie. Opening the web
 * app asks the server for a handoff URL, binds to a Custom Tabs provider and starts a Trusted Web
 * Activity. Setup is marked complete only at that last step, just before this activity finishes.
 */
package hu.dorbenia.presence

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.ViewGroup
import android.webkit.CookieManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.browser.trusted.TrustedWebActivityIntentBuilder
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.location.GeofenceStatusCodes
import com.google.androidbrowserhelper.trusted.SharedPreferencesTokenStore
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    /**
     * The status, code and root views are built in code and reassigned by each screen method.
     * onCreate always shows a screen before any renderStatus call, so they are set before use.
     */
    private lateinit var status: TextView
    private lateinit var code: EditText
    private lateinit var root: LinearLayout
    /**
     * Holds the bound Custom Tabs connection so onDestroy can unbind it. It is cleared on
     * disconnect or when binding fails.
     */
    private var twaConnection: CustomTabsServiceConnection? = null

    /**
     * Registered in a property initializer so registration happens before the activity starts, as
     * the Activity Result API requires. The callback ignores the result map and checks fine
     * location again directly, so a grant of only approximate location counts as a refusal.
     */
    private val permissions: ActivityResultLauncher<Array<String>> = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        if (!hasPreciseLocation()) {
            renderStatus("A pontos hely engedélye szükséges a tankoláshoz. Engedélyezd a Acme alkalmazás Android-beállításainál.")
            return@registerForActivityResult
        }
        // Android requires the user to grant background location manually.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            renderStatus("A tankolás helyengedélye rendben. A jelenléthez a Hely → Mindig engedélyezve beállítás is szükséges.")
            // On API 29 and later the flow stops here after opening the app's settings page. The
            // user must grant "always" there and tap the button again to continue.
            startActivity(
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:$packageName"),
                ),
            )
            return@registerForActivityResult
        }

        renderStatus("A közös helyengedély rendben. Frissítsd a projektfigyelést, majd nyisd meg az alkalmazást a helyadat ellenőrzéséhez.")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both a token and the setup-complete flag are needed. The flag is set only just before a
        // Trusted Web Activity launch, so a device that paired but never reached that point sees
        // the setup screen again.
        if (AppPrefs.token(this) != null && AppPrefs.setupComplete(this)) {
            // A returning employee should not repeat pairing every time they tap the icon.
            showLaunchScreen()
            // openWebApp can still fall back to the setup screen if fine location has since been
            // revoked.
            openWebApp()
            return
        }
        showSetupScreen()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume while paired, including the return from the settings page, so
        // scheduling is repeated each time.
        if (AppPrefs.token(this) != null) {
            GeofenceRegistrar.schedulePeriodicRefresh(this)
            // Retry any presence uploads that are still pending.
            lifecycleScope.launch(Dispatchers.IO) {
                // Uses the application context on the IO dispatcher. Because it runs in
                // lifecycleScope, the job is cancelled if the activity is destroyed first.
                PresenceBatchUploadWorker.recoverPending(applicationContext)
            }
        }
    }

    private fun showSetupScreen() {
        root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // The padding values are raw pixels, not density-independent units.
            setPadding(48, 56, 48, 32)
            setBackgroundColor(Color.rgb(245, 247, 250))
        }
        val title = TextView(this).apply {
            text = "ACME\nAutomatikus jelenlét"
            textSize = 28f
            setTextColor(Color.rgb(16, 45, 73))
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            setPadding(0, 0, 0, 30)
        }
        status = TextView(this).apply {
            textSize = 16f
            setTextColor(Color.DKGRAY)
            setPadding(0, 0, 0, 24)
        }
        code = EditText(this).apply {
            hint = "Egyszer használatos párosítókód"
            setSingleLine()
            textSize = 18f
        }
        root.addView(title)
        root.addView(status)
        root.addView(code)
        // The step buttons follow the code field in order. Each action checks its own
        // preconditions, so they can be tapped out of order.
        addButton("1. Telefon aktiválása") { pair() }
        addButton("2. Helyengedélyek beállítása") { requestLocation() }
        addButton("3. Projektfigyelés frissítése") { refreshGeofences() }
        addButton("4. Acme alkalmazás megnyitása") { openWebApp() }
        setContentView(root)
        // When openWebApp falls back to this screen, it overwrites this paired-name status
        // straight away.
        updateStatus()
    }

    private fun showLaunchScreen() {
        root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 72, 48, 32)
            setBackgroundColor(Color.rgb(16, 45, 73))
        }
        val title = TextView(this).apply {
            text = "ACME"
            textSize = 32f
            setTextColor(Color.WHITE)
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            setPadding(0, 0, 0, 28)
        }
        status = TextView(this).apply {
            text = "A vállalati alkalmazás betöltése…"
            textSize = 18f
            setTextColor(Color.rgb(242, 201, 76))
            setPadding(0, 0, 0, 24)
        }
        root.addView(title)
        root.addView(status)
        // Retry reruns openWebApp, which reports its errors into this screen's status view.
        addButton("Újrapróbálás") { openWebApp() }
        setContentView(root)
    }

    /**
     * Appends to whichever root is current, so it must run after a screen method has assigned
     * root.
     */
    private fun addButton(label: String, action: () -> Unit) {
        root.addView(Button(this).apply {
            text = label
            isAllCaps = false
            textSize = 17f
            setOnClickListener { action() }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            setMargins(0, 8, 0, 8)
        })
    }

    private fun updateStatus() {
        val name = AppPrefs.displayName(this)
        renderStatus(if (name == null) "A telefon még nincs párosítva." else "Párosítva: $name")
    }

    private fun renderStatus(message: String) {
        status.text = message
    }

    private fun pair() {
        // Removes only plain spaces and upper-cases with Locale.ROOT to avoid locale-specific
        // casing. For example, " ab 12 cd" becomes "AB12CD".
        val enteredCode = code.text.toString().replace(" ", "").uppercase(Locale.ROOT)
        if (enteredCode.isBlank()) {
            renderStatus("Írd be a vezetőtől kapott párosítókódot.")
            return
        }
        renderStatus("Párosítás folyamatban…")
        lifecycleScope.launch {
            try {
                // The request runs on the IO dispatcher, and the rest of the coroutine resumes on
                // the main thread, where the view updates happen.
                val result = withContext(Dispatchers.IO) {
                    // Sent unauthenticated because no token exists yet. The body carries the code,
                    // this installation's id, the device maker and model, and the app version
                    // name.
                    ApiClient.request(this@MainActivity, "/api/mobile/pair", "POST", JSONObject().apply {
                        put("code", enteredCode)
                        put("installationId", AppPrefs.installationId(this@MainActivity))
                        put("deviceName", "${Build.MANUFACTURER} ${Build.MODEL}")
                        put("appVersion", packageManager.getPackageInfo(packageName, 0).versionName)
                    }, authenticated = false)
                }
                // getString throws if a field is missing, which lands in the catch below. Because
                // saveToken comes after both reads, nothing is stored in that case.
                val token = result.getString("token")
                val displayName = result.getString("displayName")
                AppPrefs.saveToken(this@MainActivity, token, displayName)
                GeofenceRegistrar.schedulePeriodicRefresh(this@MainActivity)

                // Store the session token as a cookie for the web app's origin.
                CookieManager.getInstance().setCookie(
                    "https://app.acme.example",
                    "dorbenia_session=$token; Path=/; Max-Age=15552000; Secure; HttpOnly; SameSite=Lax",
                )
                // Writes the cookie to persistent storage now rather than waiting for the cookie
                // manager's own sync.
                CookieManager.getInstance().flush()
                code.setText("")
                renderStatus("Sikeres párosítás: $displayName. Add meg a helyengedélyeket.")
            } catch (error: Exception) {
                // Pairing errors show the raw exception message rather than going through
                // readableError.
                renderStatus("Párosítási hiba: ${error.message}")
            }
        }
    }

    /**
     * Has three outcomes. With fine location but no background location on API 29 and later, it
     * opens settings. With both, it only reports success. Without fine location, it shows the
     * system permission dialog.
     */
    private fun requestLocation() {
        if (hasPreciseLocation()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
                renderStatus("A jelenléthez válaszd a Hely → Mindig engedélyezve lehetőséget. A tankolás ugyanezt az engedélyt használja.")
            } else {
                renderStatus("A közös helyengedély már rendben. Nyisd meg az alkalmazást a helyadat ellenőrzéséhez.")
            }
            return
        }
        // Fine and coarse location are requested together. On newer Android versions the user may
        // pick approximate only, which the callback treats as insufficient.
        val needed = mutableListOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Notification permission joins the same dialog on API 33 and later, but the callback
            // never checks its result.
            needed += Manifest.permission.POST_NOTIFICATIONS
        }
        permissions.launch(needed.toTypedArray())
    }

    /**
     * Checks only fine location. Background location is checked separately by the callers.
     */
    private fun hasPreciseLocation(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    private fun refreshGeofences() {
        if (AppPrefs.token(this) == null) {
            renderStatus("Előbb párosítsd a telefont.")
            return
        }
        renderStatus("Projektkörzetek frissítése…")
        lifecycleScope.launch {
            try {
                // refresh runs off the main thread and returns the number of registered work
                // areas, which is shown to the user.
                val count = withContext(Dispatchers.IO) { GeofenceRegistrar.refresh(this@MainActivity) }
                renderStatus("Aktív projektfigyelés: $count munkaterület.")
            } catch (error: Exception) {
                renderStatus("A projektfigyelés nem indítható: ${error.readableError()}")
            }
        }
    }

    private fun openWebApp() {
        if (AppPrefs.token(this) == null) {
            renderStatus("Előbb párosítsd a telefont.")
            return
        }
        // Without fine location it rebuilds the setup screen before writing the status, because
        // the launch screen has no button for granting permissions.
        if (!hasPreciseLocation()) {
            showSetupScreen()
            renderStatus("A tankolás és a jelenlét közös helyengedélyének ellenőrzése szükséges.")
            requestLocation()
            return
        }
        renderStatus("Biztonságos belépés előkészítése…")
        lifecycleScope.launch {
            try {
                // Ask the server for a web handoff URL that returns to the deep-linked path, if any.
                val handoff = withContext(Dispatchers.IO) {
                    // Only https deep links to the expected host become return targets. Any other
                    // intent data falls back to "/".
                    val requestedUrl = intent?.data?.takeIf { uri ->
                        uri.scheme == "https" && uri.host == "app.acme.example"
                    }
                    // Keeps the encoded path and query. For example, a link with path /jobs/7 and
                    // query tab=log gives "/jobs/7?tab=log", and a link with no query gets no "?".
                    val returnTo = requestedUrl?.let { uri ->
                        (uri.encodedPath ?: "/") + (uri.encodedQuery?.let { query -> "?$query" }.orEmpty())
                    } ?: "/"
                    ApiClient.request(
                        this@MainActivity,
                        "/api/mobile/web-handoff",
                        "POST",
                        JSONObject().apply {
                            // Asks the server for a handoff that includes a location check and
                            // returns to the chosen path.
                            put("locationCheck", true)
                            put("returnTo", returnTo)
                        },
                    )
                }
                // A response without "url" throws and ends up in the catch, which reports it
                // through readableError.
                launchTrustedWebActivity(handoff.getString("url"))
            } catch (error: Exception) {
                renderStatus("Az alkalmazás nem nyitható meg: ${error.readableError()}")
            }
        }
    }

    private fun launchTrustedWebActivity(url: String) {
        // A null package list asks for the default provider that supports Custom Tabs. The result
        // is null when none is installed.
        val provider = CustomTabsClient.getPackageName(this, null)
        if (provider == null) {
            renderStatus("A teljes képernyős Acme alkalmazáshoz friss Chrome böngésző szükséges.")
            return
        }
        val connection = object : CustomTabsServiceConnection() {
            override fun onCustomTabsServiceConnected(name: ComponentName, client: CustomTabsClient) {
                // Warm up the browser before creating the session.
                client.warmup(0L)
                val session = client.newSession(null)
                if (session == null) {
                    // A session could not be created, so the token store is cleared before the
                    // error is reported.
                    SharedPreferencesTokenStore(this@MainActivity).store(null)
                    renderStatus("A teljes képernyős alkalmazás nem indítható. Frissítsd a Chrome böngészőt.")
                    return
                }

                try {
                    // Record the browser as the verified trusted web activity provider.
                    SharedPreferencesTokenStore(this@MainActivity).setVerifiedProvider(provider, packageManager)
                    val trustedIntent = TrustedWebActivityIntentBuilder(Uri.parse(url))
                        .setColorScheme(CustomTabsIntent.COLOR_SCHEME_DARK)
                        .setNavigationBarColor(Color.rgb(16, 45, 73))
                        .setNavigationBarDividerColor(Color.rgb(16, 45, 73))
                        .build(session)
                    // Marked before launching, so the next cold start skips setup even though the
                    // launch happens afterwards.
                    AppPrefs.markSetupComplete(this@MainActivity)
                    trustedIntent.launchTrustedWebActivity(this@MainActivity)
                    // Finishing this activity leads to onDestroy, which unbinds the connection.
                    finish()
                } catch (error: Exception) {
                    // Forget the verified provider after a failed launch.
                    SharedPreferencesTokenStore(this@MainActivity).store(null)
                    renderStatus("A teljes képernyős alkalmazás nem indítható: ${error.readableError()}")
                }
            }

            // The connection is dropped only from the field here. It is not unbound or retried.
            override fun onServiceDisconnected(name: ComponentName) {
                twaConnection = null
            }
        }
        // A connection left bound by an earlier failed launch is released before it is replaced.
        twaConnection?.let { runCatching { unbindService(it) } }
        twaConnection = connection
        // A false result means the provider's service could not be bound. The store, the field and
        // the status are all reset, and no callback will arrive.
        if (!CustomTabsClient.bindCustomTabsService(this, provider, connection)) {
            SharedPreferencesTokenStore(this).store(null)
            twaConnection = null
            renderStatus("A teljes képernyős Acme alkalmazás nem indítható. Frissítsd a Chrome böngészőt.")
        }
    }

    override fun onDestroy() {
        // runCatching absorbs the exception unbindService throws when the service is no longer
        // bound.
        twaConnection?.let { runCatching { unbindService(it) } }
        twaConnection = null
        super.onDestroy()
    }

    /**
     * Play services ApiExceptions are turned into a geofence status-code name. Other exceptions
     * use their message, or the class name when the message is null or blank. For example, an
     * IOException with an empty message gives "ismeretlen Android-hiba (IOException)".
     */
    private fun Exception.readableError(): String {
        if (this is ApiException) {
            val reason = GeofenceStatusCodes.getStatusCodeString(statusCode)
            return "Google-helyszolgáltatási hiba ($reason). Ellenőrizd, hogy a helymeghatározás és a Google Play-szolgáltatások be vannak kapcsolva."
        }
        return message?.takeIf { it.isNotBlank() } ?: "ismeretlen Android-hiba (${javaClass.simpleName})"
    }
}
