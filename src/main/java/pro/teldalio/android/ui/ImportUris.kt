package pro.teldalio.android.ui

import android.content.Context
import android.net.Uri
import pro.teldalio.android.data.PendingFile
import pro.teldalio.android.data.Room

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
