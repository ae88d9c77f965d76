package pro.teldalio.android.data

import android.app.Application
import android.content.Intent
import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.update

/** The chats a share may go to: the loaded chat list. */
fun TeldalioViewModel.incomingShareRooms(): List<Room> = state.value.rooms

/** Takes a share handed over by MainActivity; it replaces a pending one and its files are copied in. */
fun TeldalioViewModel.receiveShare(intent: Intent) {
    clearIncomingShare()
    val text = runCatching { IncomingShareImport.text(intent) }
    val item = IncomingShare(text = text.getOrDefault(""))
    _incomingShare.value = item
    val folder = File(getApplication<Application>().filesDir, "incoming-share/${item.id}").canonicalPath
    val lease = mediaProtection.protect(folders = setOf(folder))
    incomingShareJob = launch { ReceiveShareJob(text, IncomingShareImport.uris(intent), item, this@receiveShare, lease).execute() }
}

/** Drops the pending share, its copied files and its lease. */
fun TeldalioViewModel.clearIncomingShare() {
    val item = _incomingShare.value ?: return
    val job = incomingShareJob?.also { it.cancel() }
    val lease = incomingShareLease
    _incomingShare.value = null
    incomingShareJob = null
    incomingShareLease = null
    launch { IncomingShareCancellation(job, lease, this@clearIncomingShare, item).run() }
}

/** Sends the share's files with [text] (the share's own text when null) to [room] and opens it. */
fun TeldalioViewModel.sendIncomingShare(room: Room, text: String?) {
    val share = _incomingShare.value?.takeIf { !it.loading } ?: return
    val body = (text ?: share.text).trim()
    validateIncomingShare(room, share.files, body)?.let { return error(it) }
    _incomingShare.value = null
    incomingShareJob = null
    // The outbox item now holds the files, so the import's lease is no longer needed.
    incomingShareLease?.let(mediaProtection::release)
    incomingShareLease = null
    val item = OutboxItem(localId = UUID.randomUUID().toString(), room = room, text = body, files = share.files)
    open(room)
    queueOutgoing(item)
    saveMessaging()
    _state.update { it.copy(forceBottom = it.forceBottom + 1) }
    publish()
    deliver(item)
}
