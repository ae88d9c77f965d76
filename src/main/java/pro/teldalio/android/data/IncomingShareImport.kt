/*
 * Turns an Android share intent into text and a list of content URIs, then copies those URIs into
 * a folder under the app's files directory keyed by id, returning PendingFile entries. text and
 * uris read the same intent separately: web links in clip data become text, and other clip URIs
 * become files. copy deletes its folder itself on any failure, including cancellation, while clear
 * deletes it after a successful import. Limits are 1 to 30 files, 99 MiB per file and in total,
 * and 100,000 text characters.
 */
package pro.teldalio.android.data

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import pro.teldalio.android.ui.withMediaDimensions

object IncomingShareImport {
    fun accepts(intent: Intent) = intent.action == Intent.ACTION_SEND || intent.action == Intent.ACTION_SEND_MULTIPLE

    fun text(intent: Intent): String {
        val text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()
            ?: intent.clipData?.let { data ->
                (0 until data.itemCount).mapNotNull { index ->
                    val item = data.getItemAt(index)
                    item.text?.toString()
                        ?: item.uri?.takeIf { it.scheme in setOf("http", "https") }?.toString()
                }.joinToString("\n")
            }.orEmpty().ifEmpty {
                intent.data?.takeIf { it.scheme in setOf("http", "https") }?.toString().orEmpty()
            }
        // This is the same limit that validateIncomingShare checks.
        require(text.length <= 100_000) { "Текст слишком длинный" }
        return text
    }

    fun uris(intent: Intent): List<Uri> {
        if (!accepts(intent)) return emptyList()
        val result = if (intent.action == Intent.ACTION_SEND_MULTIPLE) {
            intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM).orEmpty()
        } else {
            listOfNotNull(intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        }
        // Web links from the clip data are handled as text, not as files.
        return result.ifEmpty {
            // Clip data is read only when EXTRA_STREAM holds nothing, and distinct then drops
            // repeated URIs.
            intent.clipData?.let { data ->
                (0 until data.itemCount).mapNotNull {
                    data.getItemAt(it).uri?.takeIf { uri -> uri.scheme !in setOf("http", "https") }
                }
            }.orEmpty()
        }.distinct()
    }

    suspend fun copy(context: Context, uris: List<Uri>, id: String): List<PendingFile> = withContext(Dispatchers.IO) {
        require(uris.size in 1..30) { "Выберите от 1 до 30 файлов" }
        // The same id reuses the same folder, so clear needs that id.
        val directory = File(context.filesDir, "incoming-share/$id").apply { mkdirs() }
        try {
            var total = 0L
            // total sums the files already copied, in list order, for the combined limit.
            uris.map { uri ->
                ensureActive()
                val authority = uri.authority
                // Only foreign content providers are accepted; this app's own providers are rejected.
                require(uri.scheme == "content" && authority?.startsWith(context.packageName) != true) {
                    "Источник файла недоступен. Выберите его через Фото или Файлы."
                }
                var name = "Файл"
                context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                    // Only the last path segment of the display name is kept, and a blank or
                    // missing name keeps the default.
                    if (it.moveToFirst()) name = it.getString(0)?.substringAfterLast('/')?.substringAfterLast('\\')?.ifBlank { null } ?: name
                }
                // A random UUID is used as the file name on disk, so the display name is never
                // used as a path.
                val stored = File(directory, UUID.randomUUID().toString())
                val mime = context.contentResolver.getType(uri) ?: "application/octet-stream"
                context.contentResolver.openInputStream(uri)?.use { input ->
                    FileOutputStream(stored).use { output ->
                        val buffer = ByteArray(256 * 1024)
                        var size = 0L
                        while (true) {
                            ensureActive()
                            val count = input.read(buffer)
                            if (count < 0) break
                            size += count
                            require(size <= 99L * 1024 * 1024) { "Файл «$name» больше 99 МиБ" }
                            // For example, after a 60 MiB file, a second file fails this check
                            // once it passes 39 MiB, even though it is under the per-file limit.
                            require(total + size <= 99L * 1024 * 1024) { "Общий размер файлов — не более 99 МиБ. Отправьте часть файлов отдельно" }
                            output.write(buffer, 0, count)
                        }
                        require(size > 0L) { "Файл «$name» пуст" }
                        total += size
                        PendingFile(stored.path, name, mime, size).withMediaDimensions()
                    }
                } ?: error("Не удалось прочитать файл «$name»")
            }
        } catch (cause: Throwable) {
            directory.deleteRecursively(); throw cause
        }
    }

    fun clear(context: Context, id: String) {
        File(context.filesDir, "incoming-share/$id").deleteRecursively()
    }
}
