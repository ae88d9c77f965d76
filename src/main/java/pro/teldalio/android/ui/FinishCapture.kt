/*
 * Deletes the capture file on the IO dispatcher, then finishes the camera capture for path.
 */
package pro.teldalio.android.ui

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pro.teldalio.android.data.TeldalioViewModel
import pro.teldalio.android.data.finishCameraCapture

internal suspend fun finishCapture(vm: TeldalioViewModel, path: String?, file: File) {
    withContext(Dispatchers.IO) { file.delete() }
    // A null path throws here, after the file is already deleted.
    vm.finishCameraCapture(path!!)
}
