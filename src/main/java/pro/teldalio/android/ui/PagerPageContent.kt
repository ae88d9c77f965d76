/*
 * Renders one page of a media pager. The pager calls invoke with a page index, and that index
 * picks the file to show. Videos and images get their own viewers. Any other file gets a document
 * icon, its name and an open button. The button downloads the file inside the view model's
 * launcher, gives it to an external viewer by MIME type, and reports through vm.error when no app
 * accepts it.
 */
package pro.teldalio.android.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import pro.teldalio.android.data.MediaFile
import pro.teldalio.android.data.TeldalioViewModel

class PagerPageContent(
    private val files: List<MediaFile>,
    private val pager: PagerState,
    private val vm: TeldalioViewModel,
    private val context: Context,
) : @Composable (PagerScope, Int) -> Unit {
    @Composable
    override operator fun invoke(pagerScope: PagerScope, page: Int) {
        // The page index is used directly, so the pager's page count must not exceed files.size,
        // or this throws IndexOutOfBoundsException.
        val f = files[page]
        when {
            // Only the page equal to pager.currentPage gets active = true. For example, when
            // currentPage is 2, page 2 is active and pages 1 and 3 get false.
            f.video -> VideoPage(
                file = f,
                active = page == pager.currentPage,
                vm = vm,
            )
            // The video check comes first, so a file flagged as both video and image is shown as a
            // video.
            f.image -> ZoomImage(file = f)
            else -> {
                Column(
                    Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Icon(Icons.Outlined.Description, null, Modifier.size(64.dp), tint = Color.White)
                    Text(f.name, Modifier.padding(24.dp), color = Color.White)
                    // Keying remember on vm, context, f and the column scope keeps the same click
                    // lambda across recompositions until one of these changes.
                    val onClick: () -> Unit = remember(vm, context, f, this) {
                        {
                            vm.launch {
                                // 1. Скачиваем файл
                                val downloaded = downloadFile(context, f)
                                // 2. Открываем файл внешним приложением (с указанием типа)
                                val uri = FileProvider.getUriForFile(
                                    context,
                                    context.packageName + ".files",
                                    downloaded
                                )
                                // runCatching catches the ActivityNotFoundException that
                                // startActivity throws when no installed app handles this URI and
                                // MIME type. The coroutine then carries on instead of failing.
                                val opened = runCatching {
                                    context.startActivity(
                                        Intent(Intent.ACTION_VIEW)
                                            .setDataAndType(uri, f.mime)
                                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                    )
                                }
                                // Only a failed start of the viewer is reported here, and the
                                // message points the user to the download action.
                                if (opened.isFailure) {
                                    vm.error(
                                        "Нет приложения для открытия этого файла. Используйте «Скачать»"
                                    )
                                }
                            }
                        }
                    }
                    Button(onClick = onClick) { Text("Открыть") }
                }
            }
        }
    }
}
