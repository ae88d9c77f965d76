/*
 * Attaches a finished camera photo to the room it was taken in, while its path is under
 * media-import protection. It attaches only if the capture succeeded, origin is still the selected
 * room and the view model still owns the capture, rechecked after preparing the file on IO. Nested
 * finally blocks then finish the capture and release the leases.
 */
package pro.teldalio.android.ui

import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import pro.teldalio.android.data.PendingFile
import pro.teldalio.android.data.TeldalioViewModel
import pro.teldalio.android.data.attachments
import pro.teldalio.android.data.beginMediaImportProtection
import pro.teldalio.android.data.endMediaImportProtection
import pro.teldalio.android.data.finishCameraCapture
import pro.teldalio.android.data.ownsCameraCapture

internal suspend fun importCameraCapture(
    vm: TeldalioViewModel, path: String, ok: Boolean, origin: String,
    oldLease: Long?, cameraStarting: MutableState<Boolean>,
) {
    // The lease is taken before any check, so the outer finally can always end it.
    val lease = vm.beginMediaImportProtection(setOf(path))
    try {
        try {
            val file = File(path)
            if (
                ok && vm.state.value.selected?.key == origin &&
                vm.ownsCameraCapture(path)
            ) {
                val prepared = withContext(Dispatchers.IO) {
                    // Size and media dimensions are read off the main thread; the type is always
                    // image/jpeg.
                    PendingFile(file.absolutePath, file.name, "image/jpeg", file.length()).withMediaDimensions()
                }
                // The selected room or the capture owner may have changed while the file was prepared.
                val current = vm.state.value.selected
                if (current?.key == origin && vm.ownsCameraCapture(path)) {
                    vm.attachments(listOf(prepared))
                }
            }
        } finally {
            // Runs even when this coroutine has been cancelled.
            withContext(NonCancellable) { vm.finishCameraCapture(path) }
        }
    } finally {
        vm.endMediaImportProtection(lease)
        // An earlier lease, when given, is released along with this one.
        oldLease?.let(vm::endMediaImportProtection)
        // Cleared last, even on failure or cancellation.
        cameraStarting.value = false
    }
}
