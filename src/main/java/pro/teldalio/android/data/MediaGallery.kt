/*
 * Builds the image and video list for a media viewer and swaps in local file previews when they
 * exist on disk, doing file checks on the IO dispatcher.
 */
package pro.teldalio.android.data

import java.io.File
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun mediaViewerFiles(row: MessageRow, history: () -> List<MediaFile>): List<MediaFile> {
    // Grouped or collection rows show their own files, while a single-file row falls back to the
    // history list.
    val source = if (row.members.size > 1 || row.files.size > 1 || row.first.type == "collection") row.files else history()
    return withContext(Dispatchers.IO) { source.filter { it.image || it.video }.map { it.checkedLocalPreview() } }
}

/**
 * Prefers a file: preview, then a file: url, else an empty string.
 */
internal fun getLocalPreviewURI(file: MediaFile): String =
    file.previewURL.takeIf { it.startsWith("file:", true) } ?: file.url.takeIf { it.startsWith("file:", true) }.orEmpty()

internal suspend fun localMediaAvailable(uri: String): Boolean =
    withContext(Dispatchers.IO) { localMediaIsFile(uri) }

private fun localMediaIsFile(uri: String): Boolean =
    uri.isNotBlank() && runCatching { File(URI(uri)).isFile }.getOrDefault(false)

internal suspend fun availableLocalPreview(file: MediaFile): MediaFile =
    withContext(Dispatchers.IO) { file.checkedLocalPreview() }

private fun MediaFile.checkedLocalPreview(): MediaFile {
    val preview = getLocalPreviewURI(this)
    // A missing local file leaves the entry unchanged.
    return takeIf { localMediaIsFile(preview) }?.copy(previewURL = preview, previewExpiresAt = 0L) ?: this
}
