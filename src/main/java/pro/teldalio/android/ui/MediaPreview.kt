/*
 * Renders a chat media attachment thumbnail in Compose, choosing between the remote url and a
 * local preview URI and overlaying upload, loading or video indicators. MediaPreview checks for a
 * local copy in the background, records load success or failure in state keyed on the url, and
 * from these decides whether to draw the image or a tap-to-retry placeholder. A tap either passes
 * the file to onFile or first re-checks the local copy and then calls onFile. MediaUploadIndicator
 * draws the round upload status badge, and DeletedMediaUnavailable is a fixed caption.
 */
package pro.teldalio.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PlayCircle
import androidx.compose.material.icons.outlined.PriorityHigh
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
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
    onFile: (MediaFile) -> Unit,
    onContextMenu: (() -> Unit)? = null,
    onTap: (() -> Unit)? = null,
    cornerRadius: Dp = 8.dp,
    pending: Boolean = false,
    failed: Boolean = false,
    progress: Float? = null,
    queued: Boolean = false,
) {
    val url = file.url
    // Both flags are keyed on url, so a new url starts with a fresh load attempt instead of
    // inheriting an earlier failure.
    var loadFailed by remember(url) { mutableStateOf(false) }
    var loaded by remember(url) { mutableStateOf(false) }
    val localPreview = getLocalPreviewURI(file)
    val mediaScope = rememberCoroutineScope()
    // Three states: null means the check is still running, true means a local copy exists, and
    // false means there is none. A blank preview URI skips the check and starts at false.
    var localAvailable by remember(localPreview) { mutableStateOf<Boolean?>(if (localPreview.isBlank()) false else null) }
    // Runs again whenever localPreview changes, replacing the initial null with the check result.
    LaunchedEffect(localPreview) {
        localAvailable = localMediaAvailable(localPreview)
    }
    val checkingLocal = localAvailable == null
    val hasLocal = localAvailable == true
    // A file: url with no local copy cannot load at all, so it counts as unavailable before any
    // load error is reported.
    val missingLocalSource = file.url.startsWith("file:", ignoreCase = true) && localAvailable == false
    // Shown only once the check has finished without a local copy. While an upload is pending with
    // a blank url and no failure, the middle clause is false. For example, pending=true, url="",
    // failed=false keeps the image path instead of the retry box.
    val unavailable = !checkingLocal && !hasLocal &&
        (!pending || file.url.isNotBlank() || failed) &&
        (file.expired() || file.url.isEmpty() || loadFailed || missingLocalSource)
    // Uses the local preview when the remote url cannot be used and a local copy exists or may
    // still exist. For example, an expired link during the check tries localPreview first.
    val source = if ((hasLocal || checkingLocal) && (file.expired() || file.url.isBlank() || loadFailed)) {
        localPreview
    } else {
        file.url
    }
    val busy = pending && !failed

    val context = LocalContext.current
    // The memory cache key includes the source, so local and remote images are cached apart. The
    // placeholder key points at the local preview's entry, so a cached local bitmap can show while
    // the remote one loads.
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
                onLongClick = onContextMenu,
                onDoubleClick = onTap,
                onClick = {
                    if (busy) {
                        // Image upload is already in-flight; ignore taps until the send finishes or fails.
                    } else if (localAvailable != true &&
                        (localAvailable == null || file.expired() || file.url.isBlank() || loadFailed)
                    ) {
                        // Clearing the flag lets the image load again. Resetting to null shows the
                        // checking state until the re-check ends, and only then is onFile called.
                        loadFailed = false
                        // onFile runs only after the re-check ends, so the caller sees the updated
                        // state. Setting null first puts the view back into its checking state.
                        mediaScope.launch {
                            localAvailable = null
                            localAvailable = if (localPreview.isBlank()) false else localMediaAvailable(localPreview)
                            onFile(file)
                        }
                    } else {
                        // A usable source or an existing local copy opens the file directly.
                        onFile(file)
                    }
                },
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The whole box stays clickable here, so tapping the placeholder takes the retry branch of
        // onClick.
        if (unavailable) {
            Column(modifier = Modifier.padding(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(Icons.Outlined.Refresh, null, tint = LocalPalette.current.text)
                // An expired link gets its own message, and every other cause shares the generic
                // one.
                Text(
                    if (file.expired()) "Срок действия ссылки истёк" else "Не удалось загрузить файл",
                    color = LocalPalette.current.text,
                    fontSize = 12.sp,
                )
                Text("Нажмите, чтобы загрузить файл заново", color = LocalPalette.current.secondary, fontSize = 11.sp)
            }
        } else {
            // StickerPreview reports into the same loaded and loadFailed state as AsyncImage, so
            // the derived flags work the same for both.
            if (file.webmSticker) {
                StickerPreview(
                    source = source,
                    modifier = Modifier.fillMaxSize(),
                    onLoaded = { loaded = true },
                    onError = { loadFailed = true },
                )
            } else {
                AsyncImage(
                    model = request,
                    contentDescription = file.name,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                    onSuccess = { _: AsyncImagePainter.State.Success -> loaded = true },
                    onError = { _: AsyncImagePainter.State.Error -> loadFailed = true },
                )
            }
            // Overlay priority: upload status first, then a spinner while a local copy is still
            // loading, then the play icon for video. A failed send shows the badge only when a
            // local copy exists.
            if (busy || (failed && hasLocal)) {
                MediaUploadIndicator(sendFailed = failed, progress = progress, queued = queued)
            } else if (hasLocal && !loaded && !loadFailed) {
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

/**
 * A dark round badge whose icon and spoken description follow the same failed, queued, in-progress
 * order.
 */
@Composable
internal fun MediaUploadIndicator(
    sendFailed: Boolean = false,
    progress: Float? = null,
    queued: Boolean = false
) {
    // Keyed only on sendFailed and queued; progress never changes the spoken description.
    val description = remember(sendFailed, queued) {
        when {
            sendFailed -> "Не отправлено"
            queued -> "Ожидает отправки предыдущих файлов"
            else -> "Отправка медиа"
        }
    }
    Box(
        modifier = Modifier
            .size(44.dp)
            .background(Color.Black.copy(alpha = .55f), CircleShape)
            .testTag("message.mediaUploadStatus")
            .semantics { contentDescription = description },
        contentAlignment = Alignment.Center
    ) {
        // sendFailed takes precedence over queued, which takes precedence over progress.
        when {
            sendFailed -> Icon(Icons.Outlined.PriorityHigh, null, modifier = Modifier.size(22.dp), tint = Color.White)
            queued -> Icon(Icons.Outlined.Schedule, null, modifier = Modifier.size(22.dp), tint = Color.White)
            progress != null -> {
                CircularProgressIndicator(
                    progress = { progress },
                    modifier = Modifier.size(34.dp),
                    color = Color.White,
                    strokeWidth = 2.dp
                )
                // Expects progress as a fraction. A value of 0.426 shows 42, because toInt
                // truncates instead of rounding.
                Text("${(progress * 100).toInt()}", color = Color.White, fontSize = 11.sp)
            }
            else -> CircularProgressIndicator(
                modifier = Modifier.size(22.dp),
                color = Color.White,
                strokeWidth = 2.dp
            )
        }
    }
}

/**
 * A secondary-colour caption limited to 250dp wide and used in place of a preview.
 */
@Composable
fun DeletedMediaUnavailable() {
    Text(
        "Файл удалённого сообщения недоступен",
        color = LocalPalette.current.secondary,
        fontSize = 12.sp,
        lineHeight = 16.sp,
        modifier = Modifier.widthIn(max = 250.dp).padding(10.dp),
    )
}
