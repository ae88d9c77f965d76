/*
 * Chooses what onOpen receives: a copy pointing at the local preview with expires set to 0 when
 * local media exists, a copy with a blank URL after a failure or a missing file: source, and
 * otherwise the file unchanged.
 */
package pro.teldalio.android.ui

import androidx.compose.runtime.MutableState

import pro.teldalio.android.data.MediaFile
import pro.teldalio.android.data.localMediaAvailable

private suspend fun openMediaPreview(
    localPreview: String,
    file: MediaFile,
    busy: Boolean,
    onOpen: (MediaFile) -> Unit,
    localAvailable: MutableState<Boolean?>,
    failed: MutableState<Boolean>,
) {
    val available = localAvailable.value
        ?: localMediaAvailable(localPreview)
    val missingStickerSource = !available && file.url.startsWith("file:", ignoreCase = true)
    val reloadSticker = !available && (file.expired() || file.url.isBlank() || failed.value || missingStickerSource)
    // Nothing opens while busy without a local copy, nor for a webm sticker that needs no reload.
    if (busy && !available) return
    if (file.webmSticker && !reloadSticker) return
    onOpen(
        if (available) file.copy(url = localPreview, expires = 0L)
        else if (failed.value || missingStickerSource) file.copy(url = "")
        else file,
    )
}
