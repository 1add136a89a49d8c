/*
 * Runs the app by hand as one Robolectric test: it launches MainActivity, reads space-separated
 * steps from the "steps" system property, carries each out through the Phone helpers,
 * PlayServicesStandIn and TrustedServiceConnection, and prints the screen after every step. Steps
 * that take arguments pull them from the same iterator, so a missing argument ends the run with
 * NoSuchElementException. The show method keeps counts of the notifications and web callbacks
 * already printed, so each print lists only new ones. At the end a PNG of the last screen is
 * written under target/start.
 */
package hu.dorbenia.presence

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import hu.dorbenia.presence.Phone.app
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.PlayServicesStandIn
import stubs.PortalServerRule
import stubs.TrustedServiceConnection

/**
 * The start: opens MainActivity from its launcher entry on the phone stand-in with the server
 * stand-in running, then does the steps given in -Dsteps (see README), printing the screen after each.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val server = PortalServerRule()

    @Test
    fun start() {
        var activity = Phone.launch().get()
        show("start", activity)
        // A missing or empty property gives no steps, and repeated spaces are dropped by the blank
        // filter; for example "type ANNA2026 tap 1" types the code, then taps the button starting
        // with "1.".
        val steps = System.getProperty("steps").orEmpty().split(" ").filter { it.isNotBlank() }.iterator()
        while (steps.hasNext()) {
            val step = steps.next()
            var said = step
            when (step) {
                "type" -> steps.next().also { said += " $it"; Phone.type(activity, it) }
                "tap" -> steps.next().also { said += " $it"; Phone.tapAndWait(activity, if (it.all(Char::isDigit)) "$it." else it) }
                "allow", "deny" -> Phone.answerPermissions(activity, if (step == "allow") shadowOf(activity).lastRequestedPermission.requestedPermissions.toSet() else emptySet())
                "always" -> Phone.grant(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                "move" -> {
                    val latitude = steps.next().toDouble()
                    val longitude = steps.next().toDouble()
                    said += " $latitude $longitude"
                    PlayServicesStandIn.moveDevice(app, latitude, longitude)
                    // There is no condition to wait for after a move, so the geofence handling is
                    // given half a second.
                    Thread.sleep(500)
                }
                "queued" -> {
                    // Four arguments in order: transition, project id, latitude and longitude; the
                    // event id is made distinct from the current time.
                    val (transition, project, latitude, longitude) = List(4) { steps.next() }
                    said += " $transition $project $latitude $longitude"
                    Phone.queueSingleUpload(transition, "queued-${System.currentTimeMillis()}", project, latitude.toDouble(), longitude.toDouble())
                }
                "web" -> steps.next().also { command ->
                    said += " $command"
                    // One connection serves every web step until "web close" closes it and clears
                    // the field, so the next web step opens a new one.
                    val browser = web ?: TrustedServiceConnection(app).also { web = it }
                    if (command == "close") browser.close().also { web = null } else said += "\n  answer: ${browser.command(command)}"
                }
                "work" -> Phone.runDueWork()
                "restart", "link" -> {
                    // "link" launches with a VIEW intent for the next argument, "restart" with the
                    // launcher intent; either replaces the activity used by later steps.
                    val intent = if (step == "link") Intent(Intent.ACTION_VIEW, Uri.parse(steps.next().also { said += " $it" }))
                    else app.packageManager.getLaunchIntentForPackage(app.packageName)
                    activity = Phone.launch(intent).get()
                    Phone.settle(activity)
                }
                else -> error("unknown step: $step")
            }
            show(said, activity)
        }
        val view = activity.window.decorView
        // Drawing gives real pixels because the class runs in NATIVE graphics mode.
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(shot))
        File("target/start").mkdirs()
        File("target/start/screen.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/start/screen.png")
    }

    /**
     * Notifications already printed, so show skips them next time.
     */
    private var shownNotifications = 0
    private var web: TrustedServiceConnection? = null
    /**
     * Callbacks of the current web connection already printed; reset to 0 when there is none.
     */
    private var shownCallbacks = 0

    private fun show(step: String, activity: MainActivity) {
        println("== $step")
        println(if (activity.isFinishing) "  (MainActivity finished)" else Phone.texts(activity).joinToString("\n") { "  | " + it.replace("\n", " ") })
        // Drains every started intent; nextStartedActivity hands back the most recent first, so
        // reversing prints them in start order.
        generateSequence { shadowOf(activity).nextStartedActivity }.toList().reversed().forEach {
            println("  started: ${it.action} ${it.dataString ?: ""} ${it.`package` ?: ""}")
        }
        Phone.notifications().drop(shownNotifications).forEach { println("  notification: $it") }
        shownNotifications = Phone.notifications().size
        web?.callbacks?.drop(shownCallbacks)?.forEach { (name, args) ->
            println("  web callback: $name " + args.keySet().sorted().joinToString { "$it=${args.get(it)}" })
        }
        shownCallbacks = web?.callbacks?.size ?: 0
        // Lists unfinished work only, named by the part after the last dot of its first tag that
        // contains a dot, which gives the worker class's simple name.
        Phone.workInfos().filter { !it.state.isFinished }.forEach { println("  work: ${it.tags.first { "." in it }.substringAfterLast('.')} ${it.state}") }
    }
}
