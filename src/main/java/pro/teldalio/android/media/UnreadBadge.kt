package pro.teldalio.android.media

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import pro.teldalio.android.R

/**
 * The launcher badge: a silent notification on a badge-showing channel carries the unread count.
 */
object UnreadBadge {
    private const val CHANNEL = "teldalio.badge"
    private const val NOTIFICATION = 40

    /**
     * messages tells whether count is of messages or of chats. A count of 0 hides the badge.
     */
    fun updateCount(context: Context, count: Int, messages: Boolean) {
        val manager = context.getSystemService(NotificationManager::class.java)
        if (count <= 0) return manager.cancel(NOTIFICATION)
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, "Счётчик непрочитанных", NotificationManager.IMPORTANCE_MIN).apply {
                setShowBadge(true)
                setSound(null, null)
            },
        )
        val text = if (messages) "Непрочитанных сообщений: $count" else "Непрочитанных чатов: $count"
        manager.notify(
            NOTIFICATION,
            NotificationCompat.Builder(context, CHANNEL).setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Teldalio").setContentText(text).setNumber(count)
                .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL).setSilent(true).build(),
        )
    }
}
