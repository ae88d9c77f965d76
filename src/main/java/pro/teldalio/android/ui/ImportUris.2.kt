package pro.teldalio.android.ui

import android.content.Context
import android.net.Uri
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import pro.teldalio.android.data.PendingFile
import pro.teldalio.android.data.Room
import pro.teldalio.android.data.TeldalioViewModel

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
                            sizeBytes = dest.length(),
                            isVoice = mime.startsWith("audio/"),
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
