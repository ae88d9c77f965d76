/*
 * Holds one scope's restored drafts, attachments and outbox entries.
 */
package pro.teldalio.android.data

data class PersistedMessagingState(
    val drafts: Map<String, String>,
    val files: Map<String, List<PendingFile>>,
    val outbox: Map<String, OutboxItem>,
)
