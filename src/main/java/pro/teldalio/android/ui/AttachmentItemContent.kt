/*
 * Renders one 88dp tile for a pending attachment inside a lazy list item, chosen by index from the
 * list the class holds. Image and video MIME types get a Coil thumbnail decoded from the file
 * path, with a placeholder icon while loading or on error and a play badge for video; every other
 * type shows a type icon and the file name. Each tile has a top-end remove button that reports its
 * index through onRemove, wrapped in a remembered RemoveAction. The same accessibility name labels
 * both the thumbnail and the remove button's icon.
 */
package pro.teldalio.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.GraphicEq
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.InsertDriveFile
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.SubcomposeAsyncImage
import coil.request.ImageRequest
import java.io.File
import pro.teldalio.android.data.PendingFile

/**
 * Holds the attachment list, the removal callback and the colours, so the composable only needs an
 * index to draw a tile.
 */
internal class AttachmentItemContent(
    private val items: List<PendingFile>,
    private val onRemove: (Int) -> Unit,
    private val palette: Palette
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must lie in 0 until items.size; any other value throws before anything is
        // drawn.
        val file = items[index]
        // The MIME checks are case-sensitive prefix matches, so "image/png" counts as an image but
        // "IMAGE/PNG" falls to the file branch.
        val isImage = file.mime.startsWith("image/")
        val isVideo = file.mime.startsWith("video/")
        val isMedia = isImage || isVideo
        // Media labels number tiles from 1, so index 0 gives "Фото 1"; other files are announced
        // by their file name.
        val accessibilityName = when {
            isImage -> "Фото ${index + 1}"
            isVideo -> "Видео ${index + 1}"
            else -> file.name
        }
        // Clipping after the outer decoration keeps a cropped thumbnail inside the 16dp rounded
        // corners instead of painting square edges.
        Box(
            modifier = Modifier
                .size(88.dp)
                .frostedControl(radius = 16.dp)
                .clip(RoundedCornerShape(16.dp))
        ) {
            if (isMedia) {
                    val context = LocalContext.current
                    // The memory-cache key comes from the file's URI, so every request for the
                    // same path shares one cached preview across recompositions.
                    SubcomposeAsyncImage(
                        model = ImageRequest.Builder(context)
                            .data(File(file.path))
                            .memoryCacheKey("media-preview:${File(file.path).toURI()}")
                            .build(),
                        contentDescription = accessibilityName,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier
                            .fillMaxSize()
                            .testTag("composer.attachment.thumbnail.${index + 1}"),
                        loading = {
                            Box(
                                modifier = Modifier.fillMaxSize(),
                                contentAlignment = Alignment.Center
                            ) {
                                val colors = palette
                                Icon(
                                    if (isVideo) Icons.Outlined.Movie else Icons.Outlined.Image,
                                    contentDescription = null,
                                    tint = colors.secondary
                                )
                            }
                        },
                        error = {
                            Box(
                                modifier = Modifier.fillMaxSize(),
                                contentAlignment = Alignment.Center
                            ) {
                                // The error slot draws the same icon as the loading slot, so a
                                // file that fails to decode looks the same as one still loading.
                                val colors = palette
                                Icon(
                                    if (isVideo) Icons.Outlined.Movie else Icons.Outlined.Image,
                                    contentDescription = null,
                                    tint = colors.secondary
                                )
                            }
                        }
                    )
                    // Drawn after the image so it sits on top. The outer 6dp padding insets the
                    // badge from the corner, and the inner 4dp padding puts a ring around the 16dp
                    // icon, giving a 24dp dark circle.
                    if (isVideo) {
                        Icon(
                            Icons.Outlined.PlayArrow,
                            contentDescription = null,
                            tint = Color.White,
                            modifier = Modifier
                                .align(Alignment.BottomStart)
                                .padding(6.dp)
                                .background(Color.Black.copy(alpha = 0.55f), CircleShape)
                                .padding(4.dp)
                                .size(16.dp)
                        )
                    }
            } else {
                // There is no bottom padding, and the 12dp top inset pushes the icon and name
                // below the top edge of the tile.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(start = 7.dp, top = 12.dp, end = 7.dp),
                    verticalArrangement = Arrangement.spacedBy(5.dp, Alignment.CenterVertically),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Icon(
                        when {
                            // Only audio/ types get the waveform icon; everything else, including
                            // an empty MIME string, gets the generic document icon.
                            file.mime.startsWith("audio/") -> Icons.Outlined.GraphicEq
                            else -> Icons.Outlined.InsertDriveFile
                        },
                        contentDescription = null,
                        tint = palette.text,
                        modifier = Modifier.size(25.dp)
                    )
                    // Names are capped at two 13sp lines and end in an ellipsis, so long names
                    // can't overflow the 88dp tile.
                    Text(
                        file.name,
                        color = palette.text,
                        fontSize = 11.sp,
                        lineHeight = 13.sp,
                        textAlign = TextAlign.Center,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            // Keyed on onRemove and index, this keeps the same click object across recompositions
            // and builds a new one when a removal shifts this item to a new position.
            val removeAction = remember(onRemove, index) { RemoveAction(onRemove, index) }
            // Declared last in the Box, so the button overlays the thumbnail or file content at
            // the top-end corner.
            IconButton(
                onClick = removeAction,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .size(32.dp)
                    .testTag("composer.attachment.remove.${index + 1}")
            ) {
                RemoveIconContent(
                    accessibilityName = accessibilityName,
                    isMedia = isMedia,
                    palette = palette
                )
            }
        }
    }
}

/**
 * A function object that captures the index at composition time; calling it passes that index to
 * onRemove.
 */
private class RemoveAction(
    private val onRemove: (Int) -> Unit,
    private val index: Int
) : () -> Unit {
    override fun invoke() = onRemove(index)
}

@Composable
private fun RemoveIconContent(
    accessibilityName: String,
    isMedia: Boolean,
    palette: Palette
) {
    // Media labels are lowercased after the verb, so "Видео 3" is read as "Удалить видео 3", while
    // file names keep their case. The padding makes a 24dp semi-opaque circle behind the 16dp
    // icon.
    Icon(
        imageVector = Icons.Outlined.Close,
        contentDescription = "Удалить ${if (isMedia) accessibilityName.lowercase() else accessibilityName}",
        tint = Color.White,
        modifier = Modifier
            .background(
                palette.secondary.copy(alpha = 0.9f),
                CircleShape
            )
            .padding(4.dp)
            .size(16.dp)
    )
}
