package pro.teldalio.android.ui

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import pro.teldalio.android.data.PendingFile
import pro.teldalio.android.data.Room
import pro.teldalio.android.data.TeldalioViewModel
import pro.teldalio.android.data.attachImportedMedia
import pro.teldalio.android.data.hasMediaReference

/**
 * Copies picked URIs into a cache dir and attaches them as [PendingFile] media.
 * Copies that end up unreferenced by the view model are deleted afterwards.
 */
suspend fun importUris(
    vm: TeldalioViewModel,
    key: String,
    owner: String,
    uris: List<Uri>,
    context: Context,
    room: Room,
) {
    // Declared outside the IO block so the finally clause still sees files copied before a failure
    // or cancellation.
    val copied = ArrayList<PendingFile>()
    try {
        withContext(Dispatchers.IO) {
            uris.forEachIndexed { idx, uri ->
                val ext = uriExt(context, uri)
                val mime = context.contentResolver.getType(uri) ?: ""
                val baseName = displayName(context, uri)
                // Without a display name, the timestamp plus index keeps names within one batch
                // distinct.
                val display = baseName ?: "file-${System.currentTimeMillis()}-$idx.$ext"
                val safeName = safeAttachmentName(
                    baseName = baseName,
                    mime = mime,
                    fallbackPrefix = "file",
                    fallbackExt = ext
                )
                val dir = File(context.cacheDir, room.cacheDirName)
                dir.mkdirs()
                val dest = File(dir, safeName)
                // A URI the resolver cannot open is skipped, and nothing is recorded for it.
                val input = context.contentResolver.openInputStream(uri) ?: return@forEachIndexed
                try {
                    dest.outputStream().use { out -> input.copyTo(out) }
                    copied.add(
                        PendingFile(
                            path = dest.absolutePath,
                            name = display,
                            mime = mime,
                            size = dest.length(),
                        ),
                    )
                } finally {
                    runCatching { input.close() }
                }
            }
        }
        // Files the view model still references after this call survive the cleanup below.
        vm.attachImportedMedia(key, owner, copied)
    } finally {
        // Remove copies nothing refers to, even when the import was cancelled.
        val unattachedPaths = copied
            .filter { item -> !vm.hasMediaReference(item.path) }
            .map(PendingFile::path)
        // NonCancellable lets deletion run even when the caller's job is already cancelled.
        withContext(NonCancellable + Dispatchers.IO) {
            unattachedPaths.forEach { path -> File(path).delete() }
        }
    }
}

/** The picked file's name as its provider gives it, or null. */
private fun displayName(context: Context, uri: Uri): String? =
    context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
        cursor.takeIf { it.moveToFirst() }?.getString(0)?.takeIf(String::isNotBlank)
    }

/** The extension of the picked file: from its name, else from its MIME type, else "bin". */
private fun uriExt(context: Context, uri: Uri): String =
    displayName(context, uri)?.substringAfterLast('.', "")?.takeIf { it.isNotEmpty() && it.length <= 8 }
        ?: context.contentResolver.getType(uri)?.let { MimeTypeMap.getSingleton().getExtensionFromMimeType(it) }
        ?: "bin"

/** A unique single-segment file name for the copy, keeping the original name's end and extension. */
private fun safeAttachmentName(baseName: String?, mime: String, fallbackPrefix: String, fallbackExt: String): String {
    val clean = baseName?.substringAfterLast('/')?.substringAfterLast('\\')?.replace(Regex("[\\x00-\\x1f:*?\"<>|]"), "_")
        ?.trim()?.takeIf { it.isNotEmpty() && it != "." && it != ".." }
    val ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime) ?: fallbackExt
    return "${UUID.randomUUID()}_" + (clean?.takeLast(160) ?: "$fallbackPrefix.$ext")
}

/** The chat's folder for picked copies, under attachments/. */
private val Room.cacheDirName: String get() = "attachments/" + key.replace(Regex("[^A-Za-z0-9._-]"), "_")
