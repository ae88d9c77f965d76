/*
 * Starts a camera capture into a fresh outbox JPEG file and cleans up if the camera never
 * launches. capture refuses a second start, takes an import-protection lease on the path, then in
 * a coroutine registers the capture and builds a URI. It launches the camera only while the same
 * room is selected and the capture is still owned. It then stores path, room key and lease in the
 * passed states for the result handler; otherwise it discards the capture and ends the lease.
 */
package pro.teldalio.android.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import pro.teldalio.android.data.Room
import pro.teldalio.android.data.TeldalioViewModel
import pro.teldalio.android.data.beginMediaImportProtection
import pro.teldalio.android.data.discardCameraCapture
import pro.teldalio.android.data.endMediaImportProtection
import pro.teldalio.android.data.ownsCameraCapture
import pro.teldalio.android.data.registerCameraCapture

/**
 * The file is deleted only when empty, so a file that already holds bytes is kept.
 */
internal suspend fun discardCapture(vm: TeldalioViewModel, path: String, file: File) {
    vm.discardCameraCapture(path)
    withContext(Dispatchers.IO) { if (file.length() == 0L) file.delete() }
}
internal fun capture(
    context: Context,
    room: Room,
    vm: TeldalioViewModel,
    cameraStarting: MutableState<Boolean>,
    cameraPath: MutableState<String>,
    camera: ManagedActivityResultLauncher<Uri, Boolean>,
    pickerRoom: MutableState<String>,
    cameraLease: MutableState<Long?>,
) {
    // Returns while a start is in progress or an earlier capture path is still pending.
    if (isCameraStarting(cameraStarting) || getCameraPath(cameraPath).isNotBlank()) return
    setCameraStarting(cameraStarting, true)
    val file = File(File(context.filesDir, "outbox"), "photo_${UUID.randomUUID()}.jpg")
    val path = file.absolutePath
    val targetKey = room.key
    val lease = vm.beginMediaImportProtection(setOf(path))
    vm.launch {
        // После запуска камеры захват и lease освобождает обработчик результата.
        var handedOff = false
        try {
            vm.registerCameraCapture(path)
            val uri = withContext(Dispatchers.IO) { captureUri(file, context) }
            val selected = vm.state.value.selected
            // The room may have changed or the capture may have lost ownership while the URI was
            // built; then the camera is not launched and finally cleans up.
            if (selected?.key == targetKey && vm.ownsCameraCapture(path)) {
                setCameraPath(cameraPath, path)
                setPickerRoom(pickerRoom, targetKey)
                setCameraLease(cameraLease, lease)
                camera.launch(uri)
                handedOff = true
            }
        } catch (exception: Exception) {
            // Rethrown so cancellation is not reported as a missing camera; finally still runs.
            if (exception is CancellationException) throw exception
            vm.error("Камера недоступна на этом устройстве")
        } finally {
            if (!handedOff) {
                try {
                    // NonCancellable lets the suspending discard finish even after cancellation.
                    withContext(NonCancellable) { discardCapture(vm, path, file) }
                } finally {
                    // The path is set here only if camera.launch threw after the states were
                    // stored; the check leaves another capture's path untouched.
                    if (getCameraPath(cameraPath) == path) {
                        setCameraPath(cameraPath, "")
                        setCameraLease(cameraLease, null)
                    }
                    vm.endMediaImportProtection(lease)
                }
            }
            setCameraStarting(cameraStarting, false)
        }
    }
}
