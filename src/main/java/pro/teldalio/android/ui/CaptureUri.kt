/*
 * Creates the capture file's parent folders, then returns its FileProvider content URI under the
 * "<package>.files" authority.
 */
package pro.teldalio.android.ui

import android.content.Context
import androidx.core.content.FileProvider
import java.io.File

internal suspend fun captureUri(file: File, context: Context) =
    file.parentFile!!.mkdirs().let { FileProvider.getUriForFile(context, "${context.packageName}.files", file) }
