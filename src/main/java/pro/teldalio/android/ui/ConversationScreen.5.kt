package pro.teldalio.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PlayCircle
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.compose.AsyncImagePainter
import coil.request.ImageRequest
import kotlinx.coroutines.launch
import pro.teldalio.android.data.MediaFile
import pro.teldalio.android.data.getLocalPreviewURI
import pro.teldalio.android.data.localMediaAvailable

// Media preview composable: shows a file, its loading state and its upload state.
@Composable
fun MediaPreview(
    file: MediaFile,
    modifier: Modifier = Modifier,
    onOpen: (MediaFile) -> Unit,
    onLongPress: (() -> Unit)? = null,
    onDoubleTap: (() -> Unit)? = null,
    cornerRadius: Dp = 8.dp,
    uploading: Boolean = false,
    sendFailed: Boolean = false,
    progress: Float? = null,
    queued: Boolean = false,
) {
    val url = file.url
    // Keyed on the url, so a new url clears the earlier load and error flags.
    var failed by remember(url) { mutableStateOf(false) }
    var loaded by remember(url) { mutableStateOf(false) }
    val localPreview = getLocalPreviewURI(file)
    val mediaScope = rememberCoroutineScope()
    // Three states: null while the check runs, then true or false. A blank preview path skips the
    // check and starts at false. Keying on the path makes a new path start a fresh check.
    var localAvailable by remember(localPreview) { mutableStateOf<Boolean?>(if (localPreview.isBlank()) false else null) }
    LaunchedEffect(localPreview) {
        localAvailable = localMediaAvailable(localPreview)
    }
    val checkingLocal = localAvailable == null
    val hasLocal = localAvailable == true
    // A file: url cannot load once its local source is known to be gone.
    val missingLocalSource = file.url.startsWith("file:", ignoreCase = true) && localAvailable == false
    // Never unavailable while the local check is pending or a local copy exists. An upload still
    // in flight with a blank url and no send failure is not treated as missing either.
    val unavailable = !checkingLocal && !hasLocal &&
        (!uploading || file.url.isNotBlank() || sendFailed) &&
        (file.expired() || file.url.isEmpty() || failed || missingLocalSource)
    // Falls back to the local copy when the remote url is expired, blank or has failed. While the
    // check is still pending, the local path is tried too.
    val source = if ((hasLocal || checkingLocal) && (file.expired() || file.url.isBlank() || failed)) {
        localPreview
    } else {
        file.url
    }
    val busy = uploading && !sendFailed

    val context = LocalContext.current
    // The placeholder key points at the local preview. When the source switches from the local
    // path to the remote url, the cached local image stays visible instead of an empty box.
    val request = ImageRequest.Builder(context)
        .data(source)
        .memoryCacheKey("media-preview:$source")
        .placeholderMemoryCacheKey("media-preview:${localPreview.ifBlank { source }}")
        .crossfade(false)
        .build()

    Box(
        modifier = modifier
            .testTag("message.mediaPreview")
            .clip(RoundedCornerShape(cornerRadius))
            .background(if (unavailable || !loaded) LocalPalette.current.input else Color.Transparent)
            .combinedClickable(
                onLongClick = onLongPress,
                onDoubleClick = onDoubleTap,
                onClick = {
                    if (busy) {
                        // Image upload is already in-flight; ignore taps until the send finishes or fails.
                    } else if (localAvailable != true &&
                        (localAvailable == null || file.expired() || file.url.isBlank() || failed)
                    ) {
                        // Clearing the flag lets the image load again. Resetting to null shows the
                        // checking state until the re-check ends, and only then is onOpen called.
                        failed = false
                        mediaScope.launch {
                            localAvailable = null
                            localAvailable = if (localPreview.isBlank()) false else localMediaAvailable(localPreview)
                            onOpen(file)
                        }
                    } else {
                        onOpen(file)
                    }
                },
            ),
        contentAlignment = Alignment.Center,
    ) {
        if (unavailable) {
            Column(modifier = Modifier.padding(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(Icons.Outlined.Refresh, null, tint = LocalPalette.current.text)
                Text(
                    if (file.expired()) "Срок действия ссылки истёк" else "Не удалось загрузить файл",
                    color = LocalPalette.current.text,
                    fontSize = 12.sp,
                )
                Text("Нажмите, чтобы загрузить файл заново", color = LocalPalette.current.secondary, fontSize = 11.sp)
            }
        } else {
            if (file.webmSticker) {
                StickerPreview(
                    url = source,
                    modifier = Modifier.fillMaxSize(),
                    onLoaded = { loaded = true },
                    onError = { failed = true },
                )
            } else {
                AsyncImage(
                    model = request,
                    contentDescription = file.name,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                    onSuccess = { _: AsyncImagePainter.State.Success -> loaded = true },
                    onError = { _: AsyncImagePainter.State.Error -> failed = true },
                )
            }
            // After a failed send, the indicator stays only over a local copy.
            if (busy || (sendFailed && hasLocal)) {
                MediaUploadIndicator(sendFailed = sendFailed, progress = progress, queued = queued)
            } else if (hasLocal && !loaded && !failed) {
                // Shown only while a local copy is still loading.
                CircularProgressIndicator(modifier = Modifier.size(22.dp), color = LocalPalette.current.text)
            } else if (file.video) {
                Icon(
                    Icons.Outlined.PlayCircle,
                    contentDescription = "Воспроизвести видео",
                    tint = Color.White,
                    modifier = Modifier.size(44.dp),
                )
            }
        }
    }
}
