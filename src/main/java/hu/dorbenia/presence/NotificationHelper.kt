/*
 * Posts an auto-cancelling notification on the presence channel, creating the channel before each
 * post; recreating an existing channel does not duplicate it. The id is the current time in
 * milliseconds modulo Int.MAX_VALUE, so it fits an Int and separate calls normally add
 * notifications rather than replace one.
 */
package hu.dorbenia.presence

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

import androidx.core.app.NotificationCompat

object NotificationHelper {
    private const val CHANNEL = "presence"

    fun show(context: Context, title: String, text: String) {
        val manager = context.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, "Automatikus jelenlét", NotificationManager.IMPORTANCE_DEFAULT),
        )
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle(title)
            .setContentText(text)
            .setAutoCancel(true)
            .build()
        manager.notify((System.currentTimeMillis() % Int.MAX_VALUE).toInt(), notification)
    }
}
