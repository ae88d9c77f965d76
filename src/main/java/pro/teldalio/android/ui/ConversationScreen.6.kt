/*
 * Renders one media attachment as a rounded, clickable tile. It shows an image preview when one
 * can be resolved and a centered type icon otherwise, with status overlays stacked on top. Three
 * pieces of state drive it: loaded and failed track the outcome of the async image load, and
 * localAvailable tracks whether a local copy was found. Each is keyed on file fields, so it resets
 * when the file changes. A LaunchedEffect checks for the local copy after composition, and because
 * localAvailable is a key of localPreview, the preview is recomputed once that check ends. A click
 * reruns the check and either calls onOpen or marks the tile failed.
 */
package pro.teldalio.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PriorityHigh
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
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.launch
import pro.teldalio.android.R
import pro.teldalio.android.data.MediaFile

/**
 * While busy is true, clicks do nothing and a spinner overlay covers the tile.
 */
@Composable
private fun MediaPreview(
    file: MediaFile,
    busy: Boolean,
    onOpen: (MediaFile) -> Unit = {}
) {
    val context = LocalContext.current
    val mediaScope = rememberCoroutineScope()
    // Resets to false whenever the id, status or local path changes, so a new source shows the
    // loading overlay again until AsyncImage reports success.
    var loaded by remember(file.id, file.status, file.localPath) { mutableStateOf(false) }
    // Starts true only for a FAILED file with no local path. arrivedAt is an extra key, so a file
    // that arrives again gets a fresh value.
    var failed by remember(file.id, file.status, file.localPath, file.arrivedAt) {
        mutableStateOf(
            file.status == MediaStatus.FAILED && file.localPath.isNullOrBlank()
        )
    }
    // Holds three states: null means there is no local path at all, false is the guess before the
    // check has run, and true means localFile() returned a file.
    var localAvailable by remember(file.localPath, file.status) {
        mutableStateOf<Boolean?>(if (file.localPath.isNullOrBlank()) null else false)
    }
    // Repeats the check whenever the path or status changes. Writing the result changes a key of
    // localPreview, which forces the preview to be resolved again.
    LaunchedEffect(file.localPath, file.status) {
        localAvailable = if (file.localPath.isNullOrBlank()) null else file.localFile() != null
    }
    val localPreview = remember(
        file.status,
        file.type,
        file.filename,
        file.thumbnailPath,
        file.localPath,
        localAvailable
    ) {
        // A FAILED file with no thumbnail gets no preview, so the type icon and the not-sent label
        // appear instead.
        if (file.status == MediaStatus.FAILED && file.thumbnailPath.isNullOrBlank()) {
            null
        } else {
            file.displayPreviewFile(context)
        }
    }
    // Opens the media once the local copy has been checked; marks the preview failed otherwise.
    val openMedia: () -> Unit = remember(localPreview, file, busy, onOpen) {
        {
            // The check runs in a coroutine at click time. busy is a remember key, so the lambda
            // is rebuilt when busy changes and never tests a stale flag.
            mediaScope.launch {
                if (busy) return@launch
                val available = if (file.localPath.isNullOrBlank()) null else file.localFile() != null
                localAvailable = available
                // Opening needs either a resolved preview or a confirmed local file. For example,
                // with no preview and a blank local path, available is null, so failed becomes
                // true and the video badge disappears.
                if (localPreview != null || available == true) {
                    onOpen(file)
                } else {
                    failed = true
                }
            }
        }
    }
    Box(
        Modifier.clip(RoundedCornerShape(18.dp)).clickable(onClick = openMedia),
        contentAlignment = Alignment.Center
    ) {
        if (localPreview != null) {
            val model = remember(localPreview) { localPreview }
            // Video thumbnails use Crop with a minimum height of 110dp so they fill a stable
            // frame. Other media use FillWidth and keep their aspect ratio, limited only by a
            // maximum height. Both report load results into loaded and failed.
            if (file.isVideoLike) {
                AsyncImage(
                    model = model,
                    contentDescription = file.filename ?: "Видео",
                    modifier = Modifier.fillMaxWidth().heightIn(min = 110.dp, max = 280.dp),
                    contentScale = ContentScale.Crop,
                    clipToBounds = true,
                    onSuccess = {
                        loaded = true
                        failed = false
                    },
                    onError = {
                        loaded = false
                        failed = true
                    }
                )
            } else {
                AsyncImage(
                    model = model,
                    contentDescription = file.filename ?: "Вложение",
                    modifier = Modifier.fillMaxWidth().heightIn(max = 280.dp),
                    contentScale = ContentScale.FillWidth,
                    clipToBounds = true,
                    onSuccess = {
                        loaded = true
                        failed = false
                    },
                    onError = {
                        loaded = false
                        failed = true
                    }
                )
            }
        } else {
            Column(
                modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 180.dp).padding(28.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                Icon(
                    painterResource(
                        when {
                            // The first matching check wins, so a file that matches several gets
                            // the audio icon before video, and video before image.
                            file.isAudioLike -> R.drawable.ws_ic_audio
                            file.isVideoLike -> R.drawable.ws_ic_video
                            file.isImageLike -> R.drawable.ws_ic_image
                            else -> R.drawable.ws_ic_file
                        }
                    ),
                    null,
                    modifier = Modifier.size(48.dp),
                    tint = Color.White
                )
            }
        }
        when {
            // Only the first true branch draws. The upload overlay shows when the file is not
            // busy, not failed, and has neither a local path nor a url, meaning there is nothing
            // to display yet.
            !busy && file.status != MediaStatus.FAILED && file.localPath.isNullOrBlank() && file.url.isNullOrBlank() -> {
                Box(Modifier.fillMaxWidth().height(180.dp).background(Color.Black.copy(alpha = .55f)), contentAlignment = Alignment.Center) {
                    MediaUploadIndicator()
                }
            }
            busy -> {
                Box(Modifier.fillMaxWidth().height(150.dp).background(Color.Black.copy(alpha = .45f)), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(Modifier.size(32.dp))
                }
            }
            // The loading spinner shows only while an existing preview has not yet reported
            // success or error.
            !loaded && !failed && localPreview != null -> {
                Box(Modifier.fillMaxWidth().height(190.dp).background(Color.Black.copy(alpha = .35f)), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(Modifier.size(32.dp))
                }
            }
        }
        // The play badge is drawn after the overlays so it sits above them. It is hidden once a
        // load error sets failed.
        if (file.isVideoLike && !busy && !failed && localPreview != null) {
            Box(
                Modifier.size(52.dp).background(Color.Black.copy(alpha = .62f), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Icon(painterResource(R.drawable.ws_ic_video), null, tint = Color.White)
            }
        }
        // The label appears only for a FAILED file that has neither a local path nor a thumbnail.
        if (file.localPath.isNullOrBlank() && file.status == MediaStatus.FAILED && file.thumbnailPath.isNullOrBlank()) {
            Text("Не отправлено", color = Color.White)
        }
    }
}
