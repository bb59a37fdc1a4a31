package ai.tallavik.guest

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager

/** Creates the "calls" notification channel before any call notification is posted. */
class GuestApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        val channel = NotificationChannel("calls", getString(R.string.channel_calls), NotificationManager.IMPORTANCE_HIGH)
        channel.description = getString(R.string.channel_calls_desc)
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }
}
