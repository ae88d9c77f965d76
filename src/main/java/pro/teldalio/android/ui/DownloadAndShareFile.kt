/*
 * Downloads a media file while a shared progress flag is raised, turns the local copy into a
 * content URI, and opens the system chooser so the user can send it to another app with the file's
 * MIME type.
 */
package pro.teldalio.android.ui

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import pro.teldalio.android.data.MediaFile

class DownloadAndShareFile(
    private val context: Context,
    private val file: MediaFile,
    private val downloading: MutableState<Boolean>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        downloading.value = true
        try {
            val downloaded = downloadFile(context, file)
            // The authority is the package name plus ".files"; it has to match a FileProvider
            // declared by the app, or getUriForFile throws.
            val uri = FileProvider.getUriForFile(context, context.packageName + ".files", downloaded)
            context.startActivity(
                Intent.createChooser(
                    Intent(Intent.ACTION_SEND).setType(file.mime).putExtra(Intent.EXTRA_STREAM, uri)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                    "Поделиться файлом"
                )
            )
        } finally {
            downloading.value = false
        }
    }
}
