package pro.teldalio.android.push

/**
 * A push notification received for a registration.
 */
sealed interface PushEvent {

    /** The push registration that received the notification. */
    val registration: String

    /** A message delivered to a chat. */
    data class Message(
        override val registration: String,
        val profile: String,
        val chat: String,
        val id: String,
        val title: String,
        val body: String,
        val sound: Boolean,
        val badge: Int?,
    ) : PushEvent

    /** An incoming call. */
    data class Call(
        override val registration: String,
        val invitation: CallInvitation,
    ) : PushEvent
}
