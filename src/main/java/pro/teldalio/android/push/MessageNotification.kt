/*
 * Turns a push message into the text of a notification preview.
 */
package pro.teldalio.android.push

import androidx.core.app.NotificationCompat

/**
 * The body is set twice: as the collapsed text and as the expanded BigTextStyle text.
 */
internal fun NotificationCompat.Builder.messagePreview(
    message: PushEvent.Message,
): NotificationCompat.Builder =
    setContentTitle(message.title)
        .setContentText(message.body)
        .setStyle(NotificationCompat.BigTextStyle().bigText(message.body))
