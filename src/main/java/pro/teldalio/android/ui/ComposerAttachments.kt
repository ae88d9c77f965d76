/*
 * Renders the pending attachments as a horizontally scrolling row of 72 dp tiles above the message
 * input. Each PendingFile gets one of two layouts by its kind: photos and animations load a
 * cropped thumbnail through OptimizedImageRequest, which caps decoding at 256 pixels, and all
 * other kinds show an icon, the file name and its formatted size. Every tile has a close button
 * that passes the tile's list position to onRemove. The caller owns the list and must drop the
 * entry at that position; the row then redraws from the new list.
 */
package pro.teldalio.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.InsertDriveFile
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import android.content.Context
import coil.compose.SubcomposeAsyncImage
import coil.request.ImageRequest
import pro.teldalio.android.data.PendingFile
import pro.teldalio.android.data.PendingKind

/**
 * Горизонтальная лента превью вложений над строкой ввода.
 * Фото/GIF → миниатюра + бейдж «GIF» и «✕».
 * Видео → без миниатюры: иконка + имя + размер + «✕». Документ → иконка + имя + размер + «✕».
 */
@Composable
fun ComposerAttachments(files: List<PendingFile>, onRemove: (Int) -> Unit) {
    // The palette is read once from the composition local, and its input, secondary and text
    // colours are shared by every tile.
    val palette = LocalPalette.current
    LazyRow(
        modifier = Modifier.fillMaxWidth().testTag("composer.attachments"),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The key joins the path and the index, so the same file added twice still gets two
        // distinct keys. When an item is removed, every later item's index shifts, so those items
        // get new keys.
        itemsIndexed(files, key = { i, f -> "${f.path}#$i" }) { index, f ->
            val isImage = f.kind == PendingKind.PHOTO || f.kind == PendingKind.ANIMATION
            val video = f.kind == PendingKind.VIDEO
            // The fixed 72 dp square is clipped to rounded corners before the background is
            // painted, so both the fill and the thumbnail take the rounded shape.
            Box(
                modifier = Modifier
                    .size(72.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(palette.input)
                    .testTag(if (isImage) "composer.pending" else "composer.pending.file"),
            ) {
                // The request is built by OptimizedImageRequest with a 256 pixel size, so a large
                // photo is decoded to at most that bound and not at full resolution.
                // ContentScale.Crop fills the square and cuts off the overflow.
                if (isImage) {
                    // Пока миниатюра грузится или не загрузилась — иконка по центру.
                    SubcomposeAsyncImage(
                        model = OptimizedImageRequest(context = androidx.compose.ui.platform.LocalContext.current, data = f.path),
                        contentDescription = null,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize(),
                        loading = {
                            Box(
                                modifier = Modifier.fillMaxSize(),
                                contentAlignment = Alignment.Center,
                            ) {
                                // This placeholder is shown while the thumbnail is still loading.
                                Icon(
                                    if (video) Icons.Outlined.Videocam else Icons.Outlined.Image,
                                    contentDescription = null,
                                    tint = palette.secondary,
                                )
                            }
                        },
                        error = {
                            Box(
                                modifier = Modifier.fillMaxSize(),
                                contentAlignment = Alignment.Center,
                            ) {
                                // The same placeholder is kept if loading fails, so a broken file
                                // still shows a tile with a working close button.
                                Icon(
                                    if (video) Icons.Outlined.Videocam else Icons.Outlined.Image,
                                    contentDescription = null,
                                    tint = palette.secondary,
                                )
                            }
                        },
                    )
                    // Only ANIMATION gets the badge; PHOTO tiles show the bare thumbnail.
                    if (f.kind == PendingKind.ANIMATION) {
                        // The badge sits at the bottom start, so it never overlaps the close
                        // button at the top end. The first padding adds a 3 dp margin outside the
                        // dark pill, and the padding after the background adds space inside it.
                        Text(
                            "GIF",
                            fontSize = 9.sp,
                            fontWeight = FontWeight.Bold,
                            color = palette.text,
                            modifier = Modifier
                                .align(Alignment.BottomStart)
                                .padding(3.dp)
                                .clip(RoundedCornerShape(4.dp))
                                .background(Color.Black.copy(alpha = 0.45f))
                                .padding(horizontal = 4.dp, vertical = 1.dp),
                        )
                    }
                } else {
                    // Видео и документы: без миниатюры — иконка + имя + размер.
                    Column(
                        modifier = Modifier.fillMaxSize().padding(start = 5.dp, top = 5.dp, end = 22.dp, bottom = 5.dp),
                        verticalArrangement = Arrangement.Bottom,
                    ) {
                        // The Column stacks the icon, name and size from the bottom up. Its 22 dp
                        // end padding clears the close button, which takes 3 dp of padding plus 18
                        // dp of size, so the text stops 1 dp short of it.
                        Icon(
                            when (f.kind) {
                                // Any kind that is neither an image nor VIDEO falls through to the
                                // generic document icon.
                                PendingKind.VIDEO -> Icons.Outlined.Videocam
                                else -> Icons.Outlined.InsertDriveFile
                            },
                            contentDescription = null,
                            tint = palette.secondary,
                            modifier = Modifier.size(22.dp),
                        )
                        // The name is limited to one line with an ellipsis, so a long file name
                        // cannot push the size line out of the 72 dp tile.
                        Text(
                            f.name,
                            fontSize = 10.sp,
                            color = palette.text,
                            fontWeight = FontWeight.Medium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // The size line is drawn in the secondary colour, which sets it apart from
                        // the name.
                        Text(
                            formatFileSize(f.size),
                            fontSize = 10.sp,
                            color = palette.secondary,
                            maxLines = 1,
                        )
                    }
                }
                // «✕» — снять ревьюшку до отправки.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(3.dp)
                        .size(18.dp)
                        .clip(CircleShape)
                        .background(Color.Black.copy(alpha = 0.55f))
                        .clickable { onRemove(index) }
                        .testTag("composer.pending.remove"),
                    contentAlignment = Alignment.Center,
                ) {
                    // The close button is the tile Box's last child, so it draws on top of the
                    // thumbnail or text. Its click passes the index that itemsIndexed gave for
                    // this composition.
                    Icon(Icons.Outlined.Close, contentDescription = null, tint = Color.White, modifier = Modifier.size(12.dp))
                }
            }
        }
    }
}

/** A thumbnail request sized for a small tile, so a large photo is not decoded whole. */
internal fun OptimizedImageRequest(context: Context, data: Any?): ImageRequest =
    ImageRequest.Builder(context).data(data).size(256).build()
