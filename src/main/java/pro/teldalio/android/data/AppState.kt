package pro.teldalio.android.data

/** Immutable snapshot of the app's state. */
data class AppState(
    val signedIn: Boolean = false,
    val busy: Boolean = false,
    /** A provider sign-in is waiting for its redirect. */
    val oauthBusy: Boolean = false,
    val refreshing: Boolean = false,
    val profiles: List<Profile> = emptyList(),
    val activeIds: Set<String> = emptySet(),
    val rooms: List<Room> = emptyList(),
    val searchRooms: List<Room>? = null,
    val searchPending: Boolean = false,
    val searchError: String? = null,
    val pinnedMessages: List<Message> = emptyList(),
    val pinBusy: Boolean = false,
    val selected: Room? = null,
    val messages: List<Message> = emptyList(),
    val historyLoading: Boolean = false,
    /** Older history may still be loaded. */
    val historyMore: Boolean = true,
    val unreadAnchor: String? = null,
    val whatsAppHistory: WhatsAppHistoryState? = null,
    val settings: Settings = Settings(),
    val local: LocalSettings = LocalSettings(),
    val account: Account = Account(),
    val origin: Account? = null,
    val error: String? = null,
    /** The server could not be reached. */
    val connectionError: Boolean = false,
    val draft: String = "",
    val attachments: List<PendingFile> = emptyList(),
    val reply: Message? = null,
    val editing: Message? = null,
    val tags: List<Tag> = emptyList(),
    val filterTags: Set<String> = emptySet(),
    val hasOlderRooms: Boolean = true,
    val incoming: List<IncomingCall> = emptyList(),
    val call: ActiveCall? = null,
    val seekRow: String? = null,
    val forceBottom: Int = 0,
    val replySearching: Boolean = false,
    val readingRooms: Set<String> = emptySet(),
    val readErrors: Map<String, String> = emptyMap(),
    val chatControlsEnabled: Boolean = false,
    val pinnedOrderRevision: Long = 0L,
    val chatPreferenceTick: Long = 0L,
    /** Local first-seen order of reactions, per message. */
    val reactionArrivalTokens: Map<String, Map<String, Long>> = emptyMap(),
    /** Local arrival time per message. */
    val messageArrivalTimes: Map<String, Long> = emptyMap(),
    /** Upload progress per pending message. */
    val uploadProgress: Map<String, Float> = emptyMap(),
    val uploadQueued: Set<String> = emptySet(),
)
