package hu.dorbenia.presence

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.workDataOf
import java.time.Instant
import java.util.UUID
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.PhoneApplication

/** What a person does with the phone: shared by the tests and the start (StartApp). */
object Phone {
    val app: PhoneApplication get() = RuntimeEnvironment.getApplication() as PhoneApplication

    fun launch(intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    /** Lets the main thread and the background work run until the condition holds. */
    fun waitUntil(seconds: Int = 20, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < deadline) { "gave up waiting" }
            Thread.sleep(20)
        }
    }

    fun views(activity: Activity): List<View> {
        val found = mutableListOf<View>()
        fun walk(view: View) {
            found += view
            if (view is ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
        }
        walk(activity.window.decorView)
        return found
    }

    fun texts(activity: Activity): List<String> = views(activity).filterIsInstance<TextView>()
        .map { if (it is EditText && it.text.isEmpty()) "[${it.hint}]" else it.text.toString() }

    /** The setup and launch screens show the status second, under the title. */
    fun status(activity: Activity): String = views(activity).filterIsInstance<TextView>()[1].text.toString()

    fun type(activity: Activity, text: String) = views(activity).filterIsInstance<EditText>().single().setText(text)

    fun tap(activity: Activity, label: String) =
        views(activity).filterIsInstance<Button>().first { it.text.startsWith(label) }.performClick()

    /** Waits until the status has moved past the "in progress" text it shows first, or the activity finishes. */
    fun settle(activity: Activity): String {
        waitUntil { !status(activity).endsWith("…") || activity.isFinishing }
        return status(activity)
    }

    fun tapAndWait(activity: Activity, label: String): String {
        tap(activity, label)
        return settle(activity)
    }

    /** Pairs with the code, location allowed all the time, on the setup screen. */
    fun paired(code: String = "ANNA2026"): MainActivity {
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        val activity = launch().get()
        type(activity, code)
        tapAndWait(activity, "1.")
        return activity
    }

    fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    /** Answers the system permission dialog the activity opened, granting those in [allowed]. */
    fun answerPermissions(activity: Activity, allowed: Set<String>): List<String> {
        val request = shadowOf(activity).lastRequestedPermission
        val asked = request.requestedPermissions.toList()
        asked.filter { it in allowed }.forEach { grant(it) }
        val results = asked.map {
            if (it in allowed) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        }.toIntArray()
        shadowOf(activity).internalCallDispatchActivityResult(
            "@android:requestPermissions:", request.requestCode, Activity.RESULT_OK,
            Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results),
        )
        shadowOf(Looper.getMainLooper()).idle()
        return asked
    }

    fun workInfos(): List<WorkInfo> = WorkManager.getInstance(app).getWorkInfos(
        WorkQuery.fromStates(WorkInfo.State.values().toList()),
    ).get()

    /**
     * Stands in for the job scheduler: the network is there and the delays have passed for every
     * enqueued work (the test WorkManager marks it running at once); waits until none runs.
     */
    fun runDueWork(worker: Class<*>? = null) {
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        workInfos().filter { it.state == WorkInfo.State.ENQUEUED && (worker == null || worker.name in it.tags) }.forEach { work ->
            driver.setAllConstraintsMet(work.id)
            if (work.periodicityInfo != null) driver.setPeriodDelayMet(work.id) else driver.setInitialDelayMet(work.id)
        }
        waitUntil { workInfos().none { it.state == WorkInfo.State.RUNNING } }
    }

    /** Work for the single upload, queued with its input data as an earlier run of the app left it. */
    fun queueSingleUpload(transition: String, id: String, projectId: String, latitude: Double, longitude: Double): UUID {
        val now = Instant.now().toString()
        val request = OneTimeWorkRequestBuilder<PresenceUploadWorker>().setInputData(
            workDataOf(
                "clientEventId" to id, "projectId" to projectId, "transition" to transition,
                "eventAt" to now, "measuredAt" to now, "observedAt" to now,
                "latitude" to latitude, "longitude" to longitude, "accuracy" to 12.0,
            ),
        ).build()
        WorkManager.getInstance(app).enqueue(request)
        return request.id
    }

    fun notifications(): List<String> = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .map { shadowOf(it).contentTitle.toString() + ": " + shadowOf(it).contentText }
}
