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
import pro.teldalio.android.data.attachImportedMedia
import pro.teldalio.android.data.hasMediaReference

/**
 * Copies picked URIs into the outbox (copyAttachment) and attaches them as [PendingFile] media.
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
        withContext(Dispatchers.IO) { importUris(uris, copied, context, room) }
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

internal suspend fun importUris(
    uris: List<Uri>,
    imported: MutableList<PendingFile>,
    context: Context,
    room: Room,
) {
    // Appends in URI order. If a copy throws, earlier results stay in imported.
    uris.forEach { uri ->
        imported += copyAttachment(context, uri, room.channel)
    }
}
