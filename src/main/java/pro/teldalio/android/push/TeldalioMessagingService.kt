/*
 * Forwards Firebase messaging callbacks to the application's push object. A new token goes to
 * token, a message's data map goes to receive, and a notice of deleted messages emits Unit on
 * changes.
 */
package pro.teldalio.android.push

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import pro.teldalio.android.TeldalioApplication

class TeldalioMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) { (application as TeldalioApplication).push.token(token) }
    override fun onMessageReceived(message: RemoteMessage) { (application as TeldalioApplication).push.receive(message.data) }
    override fun onDeletedMessages() { (application as TeldalioApplication).push.changes.tryEmit(Unit) }
}
