/*
 * Screens WebView media-permission requests for an active call and turns accepted ones into
 * Android runtime-permission prompts. A request passes only when the client is not closing, the
 * trust check accepts its origin against the expected URI, and the WebView still shows the call's
 * URL. An accepted request is kept in shared Compose state, replacing any earlier one, and
 * cancellation clears it only if it is still the stored request.
 */
package pro.teldalio.android.ui

import android.Manifest
import android.net.Uri
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import pro.teldalio.android.data.ActiveCall

class PermissionChromeClient(
    private val webView: WebView,
    private val call: ActiveCall,
    private val permissions: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val closingState: MutableState<Boolean>,
    private val expected: Uri,
    private val permissionRequestState: MutableState<PermissionRequest?>,
    private val trusted: (Uri, Uri) -> Boolean,
) : WebChromeClient() {
    override fun onPermissionRequest(request: PermissionRequest) {
        // A failed check denies at once and leaves any stored pending request untouched.
        if (
            closingState.value ||
            !trusted(expected, request.origin) ||
            webView.url != call.url
        ) {
            request.deny()
            return
        }
        // Only one pending request at a time; the previous one is denied.
        permissionRequestState.value?.deny()
        permissionRequestState.value = request
        // Map the requested WebView capture resources to the runtime permissions they need.
        val values = request.resources.mapNotNull {
            when (it) {
                PermissionRequest.RESOURCE_AUDIO_CAPTURE -> Manifest.permission.RECORD_AUDIO
                PermissionRequest.RESOURCE_VIDEO_CAPTURE -> Manifest.permission.CAMERA
                else -> null
            }
        }.distinct()
        // A request asking for nothing beyond audio or video capture is denied and cleared.
        if (values.isEmpty()) {
            request.deny()
            permissionRequestState.value = null
        } else {
            permissions.launch(values.toTypedArray())
        }
    }

    override fun onPermissionRequestCanceled(request: PermissionRequest) {
        // Comparing first stops a late cancel of a replaced request from clearing the newer one.
        if (permissionRequestState.value == request) permissionRequestState.value = null
    }
}
