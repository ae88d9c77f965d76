package pro.teldalio.android.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.decode.SvgDecoder
import coil.request.ImageRequest
import java.io.File
import java.net.URI
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import pro.teldalio.android.data.MediaFile
import pro.teldalio.android.data.await
import pro.teldalio.android.data.safeHttp

/** Double tap zooms the picture in, or back out when it is zoomed. */
fun zoomGestures(
    scale: () -> Float,
    setScale: (Float) -> Unit,
    offset: () -> Offset,
    setOffset: (Offset) -> Unit,
): suspend PointerInputScope.() -> Unit = {
    detectTapGestures(onDoubleTap = {
        if (scale() > 1f) {
            setScale(1f)
            setOffset(Offset.Zero)
        } else {
            setScale(2.5f)
            setOffset(offset())
        }
    })
}

/** Writes the downloaded copy to the place the user picked. */
suspend fun saveCachedFile(cached: File?, context: Context, target: Uri) = withContext(Dispatchers.IO) {
    val source = checkNotNull(cached) { "Файл ещё не скачан" }
    val output = checkNotNull(context.contentResolver.openOutputStream(target)) { "Не удалось сохранить файл" }
    output.use { out -> source.inputStream().use { it.copyTo(out) } }
}

/** The file downloaded for a page; null while it loads, a failure when it can't be had. */
@Composable
private fun rememberDownloaded(file: MediaFile): Result<File>? {
    val context = LocalContext.current
    return produceState<Result<File>?>(null, file.url) {
        value = runCatching { downloadFile(context, file) }
    }.value
}

@Composable
private fun PageMessage(text: String) {
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        Text(text, color = Color.White, fontSize = 14.sp)
    }
}

@Composable
fun SvgPage(file: MediaFile) {
    val context = LocalContext.current
    val request = remember(file.url) { ImageRequest.Builder(context).data(file.url).decoderFactory(SvgDecoder.Factory()).build() }
    AsyncImage(request, file.name, Modifier.fillMaxSize().testTag("media.viewer.svg"), contentScale = ContentScale.Fit)
}

@Composable
fun PdfPage(file: MediaFile, active: Boolean) {
    val downloaded = rememberDownloaded(file)
    val pages by produceState<Result<List<Bitmap>>?>(null, downloaded, active) {
        val local = downloaded?.getOrNull() ?: return@produceState
        if (!active || value != null) return@produceState
        value = withContext(Dispatchers.IO) {
            runCatching {
                val descriptor = ParcelFileDescriptor.open(local, ParcelFileDescriptor.MODE_READ_ONLY)
                val renderer = try { PdfRenderer(descriptor) } catch (error: Throwable) { descriptor.close(); throw error }
                renderer.use { pdf ->
                    (0 until pdf.pageCount).map { index ->
                        pdf.openPage(index).use { page ->
                            Bitmap.createBitmap(page.width * 2, page.height * 2, Bitmap.Config.ARGB_8888).also {
                                it.eraseColor(android.graphics.Color.WHITE)
                                page.render(it, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                            }
                        }
                    }
                }
            }
        }
    }
    when {
        downloaded?.isFailure == true || pages?.isFailure == true -> PageMessage("Не удалось открыть PDF")
        pages == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        else -> LazyColumn(Modifier.fillMaxSize().testTag("media.viewer.pdf"), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(pages!!.getOrThrow()) { page ->
                Image(page.asImageBitmap(), null, Modifier.fillMaxWidth(), contentScale = ContentScale.FillWidth)
            }
        }
    }
}

@Composable
fun TextFilePage(file: MediaFile) {
    val downloaded = rememberDownloaded(file)
    val text by produceState<String?>(null, downloaded) {
        value = downloaded?.getOrNull()?.let { withContext(Dispatchers.IO) { it.readText() } }
    }
    when {
        downloaded?.isFailure == true -> PageMessage("Не удалось открыть файл")
        text == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        else -> Text(
            text!!,
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp).testTag("media.viewer.text"),
            color = Color.White,
            fontSize = 13.sp,
            fontFamily = FontFamily.Monospace,
        )
    }
}

/** A file the viewer can't show: its name and size, and a button that downloads and opens it. */
@Composable
fun FilePage(file: MediaFile, busy: Boolean, onDownload: () -> Unit, task: Job?, onCancel: (String) -> Unit) {
    val p = LocalPalette.current
    Column(
        Modifier.fillMaxSize().padding(24.dp).testTag("media.viewer.file"),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(Icons.Outlined.Description, null, Modifier.size(64.dp).background(p.card.copy(alpha = .2f)), tint = Color.White)
        Text(file.name, color = Color.White, fontSize = 16.sp)
        if (task?.isActive == true || busy) {
            CircularProgressIndicator(color = Color.White)
            TextButton({ onCancel(file.url) }) { Text("Отменить", color = Color.White) }
        } else {
            TextButton(onDownload) { Text("Скачать и открыть", color = Color.White) }
        }
    }
}

// Скачивает файл в отдельную папку кэша; при ошибке недописанный файл удаляется.
suspend fun downloadFile(context: Context, file: MediaFile): File = withContext(Dispatchers.IO) {
    require(safeHttp(file.url) || file.url.startsWith("file://")) { "Недопустимый адрес файла" }
    // Each download gets its own random folder, so two files with the same name never overwrite
    // each other.
    val folder = File(context.cacheDir, "shared/${UUID.randomUUID()}").apply { mkdirs() }
    // Path separators and control characters are dropped; for example "a/b\\c.txt" becomes
    // "c.txt".
    val raw = file.name.substringAfterLast('/').substringAfterLast('\\').replace(Regex("[\\x00-\\x1f]"), "_")
    // A blank name falls back to a fixed default name.
    val target = File(folder, raw.ifBlank { "Файл" })
    try {
        if (file.url.startsWith("file://")) File(URI(file.url)).inputStream().use { input -> target.outputStream().use { output -> input.copyTo(output) } }
        else OkHttpClient().newCall(Request.Builder().url(file.url).build()).await().use { response ->
            check(response.isSuccessful) { "Не удалось скачать файл. Попробуйте обновить ссылку" }
            // A successful response with no body fails rather than leaving an empty file.
            val source = response.body?.byteStream() ?: error("Пустой файл")
            source.use { input -> target.outputStream().use { output -> input.copyTo(output) } }
        }
        target
    } catch (error: Throwable) {
        target.delete()
        throw error
    }
}
