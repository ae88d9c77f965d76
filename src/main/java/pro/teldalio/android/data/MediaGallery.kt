package pro.teldalio.android.data

import java.io.File
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MessageRow.mediaViewerFiles(history: () -> List<MediaFile>): List<MediaFile> {
    val source = if (members.size > 1 || files.size > 1 || first.type == "collection") files else history()
    return withContext(Dispatchers.IO) { source.filter { it.image || it.video }.map { it.checkedLocalPreview() } }
}

internal fun getLocalPreviewURI(file: MediaFile): String =
    file.previewURL.takeIf { it.startsWith("file:", true) } ?: file.url.takeIf { it.startsWith("file:", true) }.orEmpty()

internal suspend fun localMediaAvailable(uri: String): Boolean =
    withContext(Dispatchers.IO) { localMediaIsFile(uri) }

private fun localMediaIsFile(uri: String): Boolean =
    uri.isNotBlank() && runCatching { File(URI(uri)).isFile }.getOrDefault(false)

internal suspend fun MediaFile.availableLocalPreview(): MediaFile =
    withContext(Dispatchers.IO) { checkedLocalPreview() }

private fun MediaFile.checkedLocalPreview(): MediaFile {
    val preview = getLocalPreviewURI(this)
    return takeIf { localMediaIsFile(preview) }?.copy(previewURL = preview, previewExpiresAt = 0L) ?: this
}
