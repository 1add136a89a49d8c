/*
 * Stand-in for what the phone itself sets up (robolectric.properties names it as application=):
 * WorkManager, with work-testing's TestDriver standing in for Android's job scheduler, and the
 * browser stand-in installed as the default browser; Play services starts with nothing registered.
 */
package stubs

import android.app.Application
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper

class PhoneApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        WorkManagerTestInitHelper.initializeTestWorkManager(
            this,
            Configuration.Builder().setExecutor(SynchronousExecutor()).setTaskExecutor(SynchronousExecutor()).build(),
        )
        BrowserStandIn.install(this)
        PlayServicesStandIn.reset()
    }
}
