/*
 * Shared files and text; defaults give a fresh random UUID id and loading true.
 */
package pro.teldalio.android.data

import java.util.UUID

data class IncomingShare(
    val id: String = UUID.randomUUID().toString(),
    val files: List<PendingFile> = emptyList(),
    val text: String = "",
    val loading: Boolean = true,
    val error: String? = null,
)
