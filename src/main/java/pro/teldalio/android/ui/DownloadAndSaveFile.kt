/*
 * Downloads a media file while a shared progress flag is raised, keeps the resulting local file in
 * shared state, and then starts the save launcher with the file's name as its input.
 */
package pro.teldalio.android.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import java.io.File
import pro.teldalio.android.data.MediaFile

class DownloadAndSaveFile(
    private val context: Context,
    private val file: MediaFile,
    private val save: ManagedActivityResultLauncher<String, Uri?>,
    private val downloading: MutableState<Boolean>,
    private val cached: MutableState<File?>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        downloading.value = true
        try {
            val downloaded = downloadFile(context, file)
            cached.value = downloaded
            save.launch(file.name)
        } finally {
            // The finally block always clears the flag, even when the download throws or is
            // cancelled, so the progress state never stays stuck at true.
            downloading.value = false
        }
    }
}
