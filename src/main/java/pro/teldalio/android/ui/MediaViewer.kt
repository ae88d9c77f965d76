/*
 * Shows a list of media files in a full-screen dialog, choosing the viewer by whether the starting
 * file is an image. An image start opens a pager over only the images, and its page numbers are
 * mapped back to positions in the full list before `onIndex` is called. Any other start opens a
 * pager over every file, with a toolbar for download and share and a page renderer picked by MIME
 * type. Both viewers report the current page through `onIndex` and close through `close`.
 * `ZoomImage` adds pinch zoom and pan, and `VideoPage` owns one player per URL and releases it
 * when the page leaves composition.
 */
package pro.teldalio.android.ui

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerDefaults
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import java.io.File
import java.net.URI
import java.util.UUID
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import pro.teldalio.android.R
import pro.teldalio.android.data.MediaFile
import pro.teldalio.android.data.Room
import pro.teldalio.android.data.TeldalioViewModel
import pro.teldalio.android.data.await
import pro.teldalio.android.data.cancelDownload
import pro.teldalio.android.data.downloadTask
import pro.teldalio.android.data.safeHttp
import pro.teldalio.android.data.startDownload
import pro.teldalio.android.data.videoPlayer

@Composable
fun MediaViewer(files: List<MediaFile>, initial: Int, onIndex: (Int) -> Unit, room: Room, vm: TeldalioViewModel, close: () -> Unit) {
    // Returning here matters: for an empty list `files.indices` is the empty range 0..-1, and
    // `coerceIn` on an empty range throws.
    if (files.isEmpty()) return
    // An out-of-range start is clamped, e.g. `initial` 7 with 3 files becomes 2.
    val start = initial.coerceIn(files.indices)
    // Only the starting file decides the viewer, so a gallery opened from a PDF still shows its
    // images, but inside `FileMediaViewer` through `ZoomImage`.
    if (files[start].image) {
        // Галерея листает только изображения; номер страницы переводится обратно в индекс общего списка.
        val photoIndices = remember(files) { files.indices.filter { files[it].image } }
        val photos = remember(files) { photoIndices.map(files::get) }
        // This is never -1, because this branch runs only when `files[start]` is an image; e.g.
        // files [img, pdf, img] with start 2 give photoIndices [0, 2] and startPhoto 1.
        val startPhoto = photoIndices.indexOf(start)
        // The same lambda is kept while `onIndex` and `photoIndices` are unchanged; with the
        // example above, page 1 reports index 2.
        val showPhoto = remember(onIndex, photoIndices) { { page: Int -> onIndex(photoIndices[page]) } }
        PhotoGalleryViewer(photos, startPhoto, showPhoto, close)
    } else {
        FileMediaViewer(files, start, onIndex, room, vm, close)
    }
}

@Composable
private fun PhotoGalleryViewer(files: List<MediaFile>, initial: Int, onIndex: (Int) -> Unit, close: () -> Unit) {
    val start = initial.coerceIn(files.indices)
    // The page count is read through the lambda, so it follows `files.size` when the list changes.
    val pager = rememberPagerState(start, pageCount = { files.size })
    // Runs once on entry with the start page and again each time `currentPage` changes.
    LaunchedEffect(pager.currentPage) { onIndex(pager.currentPage) }
    // With `decorFitsSystemWindows` false the content draws under the system bars, which is why
    // the close button and counter add safe-drawing insets themselves.
    Dialog(
        onDismissRequest = close,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        val dialogView = LocalView.current
        // Runs after every successful recomposition. It reaches the dialog's own `Window` through
        // its `DialogWindowProvider` parent and does nothing if none is found. It removes the dim,
        // sets the window animation, gives the bars light icons over black, hides the status bar
        // and keeps the navigation bar.
        SideEffect {
            val dialogWindow = (dialogView.parent as? DialogWindowProvider)?.window ?: return@SideEffect
            dialogWindow.setDimAmount(0f)
            dialogWindow.setWindowAnimations(R.style.TeldalioPhotoViewerAnimation)
            val controller = WindowCompat.getInsetsController(dialogWindow, dialogView)
            controller.isAppearanceLightStatusBars = false
            controller.isAppearanceLightNavigationBars = false
            controller.hide(WindowInsetsCompat.Type.statusBars())
            controller.show(WindowInsetsCompat.Type.navigationBars())
        }
        Box(Modifier.fillMaxSize().background(Color.Black).testTag("media.viewer.photo")) {
            HorizontalPager(
                pager,
                Modifier.fillMaxSize(),
                flingBehavior = PagerDefaults.flingBehavior(pager, snapPositionalThreshold = 0.2f),
            ) { page -> ZoomImage(files[page]) }
            IconButton(
                close,
                Modifier
                    .align(Alignment.TopEnd)
                    .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal))
                    .padding(top = 12.dp, end = 16.dp)
                    .size(48.dp)
                    .background(Color.Black.copy(alpha = .55f), CircleShape)
                    .testTag("media.viewer.close"),
            ) { Icon(Icons.Outlined.Close, null, tint = Color.White) }
            // The counter appears only with two or more photos, e.g. page 1 of 5 reads "2 из 5".
            if (files.size > 1) {
                val label = "${pager.currentPage + 1} из ${files.size}"
                Text(
                    label,
                    Modifier
                        .align(Alignment.BottomCenter)
                        .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Bottom + WindowInsetsSides.Horizontal))
                        .padding(bottom = 16.dp)
                        .background(Color(0xB3292929), RoundedCornerShape(50))
                        .padding(horizontal = 16.dp, vertical = 9.dp)
                        .semantics(mergeDescendants = false) { contentDescription = "Фото $label" }
                        .testTag("media.viewer.position"),
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
    }
}

@Composable
private fun FileMediaViewer(files: List<MediaFile>, initial: Int, onIndex: (Int) -> Unit, room: Room, vm: TeldalioViewModel, close: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // `lastIndex` is at least 0 here because `MediaViewer` returns early on an empty list.
    val pager = rememberPagerState(initial.coerceIn(0, files.lastIndex), pageCount = { files.size })
    // Kept as `MutableState` holders rather than only delegates, because the download helpers
    // receive the holders and may write to them.
    val downloadingState = remember { mutableStateOf(false) }
    val downloading by downloadingState
    val cachedState = remember { mutableStateOf<File?>(null) }
    val cached by cachedState
    // Follows the current page, so the title, both toolbar actions and the save launcher's MIME
    // type all refer to the visible file.
    val file = files[pager.currentPage]
    // The document picker is offered the current file's MIME type. A null target, as on cancel,
    // does nothing. Otherwise `cached` is read when the result arrives, so whatever file
    // `cachedState` holds then is written to the chosen URI.
    val save = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument(file.mime)) { target ->
        if (target != null) vm.launch { saveCachedFile(cached, context, target) }
    }
    LaunchedEffect(pager.currentPage) { onIndex(pager.currentPage) }
    Dialog(
        onDismissRequest = close,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        val dialogView = LocalView.current
        SideEffect {
            val dialogWindow = (dialogView.parent as? DialogWindowProvider)?.window ?: return@SideEffect
            dialogWindow.setDimAmount(0f)
            val controller = WindowCompat.getInsetsController(dialogWindow, dialogView)
            controller.isAppearanceLightStatusBars = false
            controller.isAppearanceLightNavigationBars = false
        }
        // Unlike the photo gallery, this layout is padded by the system bars, so the toolbar and
        // pages stay clear of them.
        Column(Modifier.fillMaxSize().background(Color.Black).windowInsetsPadding(WindowInsets.systemBars)) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                TextButton(close) { Text("Закрыть", color = Color.White) }
                // With more than one file the title shows the position, e.g. "Фото 3 из 4",
                // whatever the file type; a single file shows its name.
                Text(
                    if (files.size > 1) "Фото ${pager.currentPage + 1} из ${files.size}" else file.name,
                    Modifier.weight(1f),
                    color = Color.White,
                    fontSize = 13.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Each click lambda rechecks `downloading` on top of `enabled`. Download gets the
                // save launcher and both state holders, while share gets only `downloadingState`.
                Glyph(Icons.Outlined.Download, "Скачать", { if (!downloading) vm.launch { DownloadAndSaveFile(context, file, save, downloadingState, cachedState)() } }, tint = Color.White, enabled = !downloading)
                Glyph(Icons.Outlined.Share, "Поделиться", { if (!downloading) vm.launch { DownloadAndShareFile(context, file, downloadingState)() } }, tint = Color.White, enabled = !downloading)
            }
            if (downloading) LinearProgressIndicator(Modifier.fillMaxWidth())
            // The pager also composes pages next to the current one, so `active` tells PDF, video
            // and audio pages whether they are the visible one.
            HorizontalPager(pager, Modifier.weight(1f)) { page ->
                val item = files[page]
                val active = page == pager.currentPage
                // Branches are tried in order, so the `image` flag wins over any MIME check, and
                // `application/json` is shown with the text files. Anything unmatched falls back
                // to `FilePage` with the view model's download task and cancel callbacks.
                when {
                    item.image -> ZoomImage(item)
                    item.mime == "image/svg+xml" -> SvgPage(item)
                    item.mime == "application/pdf" -> PdfPage(item, active)
                    item.mime.startsWith("video/") -> VideoPage(item, active, vm)
                    item.mime.startsWith("text/") || item.mime == "application/json" -> TextFilePage(item)
                    item.mime.startsWith("audio/") -> AudioFilePage(item, active, vm)
                    else -> FilePage(item, false, { vm.startDownload(context, item) }, vm.downloadTask(item.url), vm::cancelDownload)
                }
            }
        }
    }
}

@Composable
fun ZoomImage(file: MediaFile) {
    val source = file.url
    // Keyed on `source`, so a different URL starts again at scale 1 and zero offset.
    var scale by remember(source) { mutableFloatStateOf(1f) }
    var offset by remember(source) { mutableStateOf(Offset.Zero) }
    val screenGesture = rememberTransformableState { zoom, pan, _ ->
        scale = (scale * zoom).coerceIn(1f, 5f)
        offset = if (scale > 1f) offset + pan else Offset.Zero
    }
    BoxWithConstraints(Modifier.fillMaxSize().clipToBounds(), contentAlignment = Alignment.Center) {
        // Resets zoom and pan whenever the available size changes, such as on rotation.
        LaunchedEffect(maxWidth, maxHeight) {
            scale = 1f
            offset = Offset.Zero
        }
        AsyncImage(
            source,
            file.name,
            Modifier
                .fillMaxSize()
                .pointerInput(source, zoomGestures({ scale }, { scale = it }, { offset }, { offset = it }))
                .transformable(screenGesture, canPan = { scale > 1.01f }, lockRotationOnZoomPan = false)
                .semantics(mergeDescendants = false) { stateDescription = "Масштаб ${(scale * 100).roundToInt()}%" }
                .graphicsLayer {
                    scaleX = scale
                    scaleY = scale
                    translationX = offset.x
                    translationY = offset.y
                },
            contentScale = ContentScale.Fit,
        )
    }
}

@Composable
fun VideoPage(file: MediaFile, active: Boolean, vm: TeldalioViewModel) {
    val context = LocalContext.current
    // One player is obtained from the view model per URL and kept across recompositions.
    val player = remember(file.url) { vm.videoPlayer(file.url) }
    // Only the active page has `playWhenReady` set, so neighbouring pages the pager has composed
    // stay paused.
    LaunchedEffect(active) { player.playWhenReady = active }
    // The player is released when this page leaves composition or a new URL creates a new player.
    DisposableEffect(player) { onDispose { player.release() } }
    // The factory runs once per view and attaches the player at creation, with the standard
    // playback controls shown.
    AndroidView({ PlayerView(it).apply { this.player = player; useController = true } }, Modifier.fillMaxSize())
}

@Composable
fun AudioFilePage(file: MediaFile, active: Boolean, vm: TeldalioViewModel) {
    Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(file.name, Modifier.padding(16.dp), color = Color.White, fontSize = 15.sp)
        // Audio reuses the video page under a title, so it follows the same play-when-active and
        // release rules.
        Box(Modifier.weight(1f)) { VideoPage(file, active, vm) }
    }
}
