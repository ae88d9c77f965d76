/*
 * Shows the active call as a full-screen dialog around a WebView that loads call.url and passes
 * the page's events back to the view model. The WebView is built once per call id. If both WebView
 * features exist, it registers the teldalioAndroid message listener and document-start scripts;
 * otherwise it only sets an error and never loads. Events from the page ("ready", "closed",
 * "error", "refresh-invitation") update the loading, error and ready state, close the call or
 * refresh its grant. Microphone and camera requests go through onPermissionRequest, and through
 * the launcher when runtime permissions are missing, with at most one request held in
 * permissionRequest.
 */
package pro.teldalio.android.ui

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.net.http.SslError
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import pro.teldalio.android.data.ActiveCall
import pro.teldalio.android.data.TeldalioViewModel
import pro.teldalio.android.data.closeCall
import pro.teldalio.android.data.obj
import pro.teldalio.android.data.refreshCallGrant
import pro.teldalio.android.data.str
import pro.teldalio.android.data.wireJson

@Composable
fun CallerScreen(call: ActiveCall, vm: TeldalioViewModel) {
    // Read on each composition and applied in the AndroidView update as textZoom, so a font scale
    // of 1.3 gives a text zoom of 130.
    val callerFontScale = LocalDensity.current.fontScale
    val context = LocalContext.current
    val loading = remember { mutableStateOf(true) }
    val closing = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val permissionRequest = remember { mutableStateOf<PermissionRequest?>(null) }
    // Keyed to call.id, so a new call starts not ready; close() uses this flag to decide whether
    // the page can still report its own "closed" event.
    val ready = remember(call.id) { mutableStateOf(false) }
    // Both features are needed: the listener receives page events, and the document-start script
    // installs the bridge before page code runs.
    val bridgeSupported = WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER) &&
        WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)
    val trustedOrigin = "https://app.example"
    val trustedUrl = Uri.parse(call.url)

    // Only HTTPS on the call's host and default port, without user info.
    fun trusted(expected: Uri, uri: Uri): Boolean =
        uri.scheme == "https" && uri.host == expected.host && uri.port in setOf(-1, 443) &&
            uri.userInfo == null

    // Runs after the user answers the system dialog. It takes and clears the stored request first,
    // then checks each resource against permissions actually held instead of reading the result
    // map.
    val permissions = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        val request = permissionRequest.value
        permissionRequest.value = null
        // Null when the page cancelled the request, or when close() or dispose already denied and
        // cleared it.
        if (request == null) return@rememberLauncherForActivityResult
        // Grant only the allowed resources whose runtime permission is now held: the camera only to
        // an incoming call, as in onPermissionRequest.
        val grant = request.resources.filter {
            when (it) {
                PermissionRequest.RESOURCE_AUDIO_CAPTURE ->
                    ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                        PackageManager.PERMISSION_GRANTED
                PermissionRequest.RESOURCE_VIDEO_CAPTURE -> call.grant.isNotEmpty() &&
                    ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                        PackageManager.PERMISSION_GRANTED
                else -> false
            }
        }.toTypedArray()
        // A close that starts while the system dialog is open wins over any grant. Example: on an
        // incoming call, the user allows the microphone but refuses the camera, so grant is
        // [AUDIO] and only audio is granted.
        if (grant.isEmpty() || closing.value) request.deny() else request.grant(grant)
    }

    // All setup runs inside apply before loadUrl, and the DisposableEffect keyed on this instance
    // destroys it.
    val webView = remember(call.id) {
        WebView(context).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // Lets call audio start playing without a tap on the page.
            settings.mediaPlaybackRequiresUserGesture = false
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, false)

            if (bridgeSupported) {
                // The allowed-origin set limits which frames see the teldalioAndroid object.
                // close() also posts to it when the page has no close function.
                WebViewCompat.addWebMessageListener(
                    this,
                    "teldalioAndroid",
                    setOf(trustedOrigin),
                ) { webView, message, sourceOrigin, isMainFrame, _ ->
                    // Accept messages only from the trusted main frame showing the call URL.
                    if (!isMainFrame || !trusted(trustedUrl, sourceOrigin) || webView.url != call.url) {
                        return@addWebMessageListener
                    }
                    // Malformed JSON, a non-object value or null data (read as an empty string,
                    // which fails to parse) all drop the message silently.
                    val payload = runCatching {
                        wireJson.parseToJsonElement(message.data.orEmpty()) as? JsonObject
                    }.getOrNull() ?: return@addWebMessageListener
                    // Ignore events that belong to another call.
                    if (payload.str("call_id") != call.id) return@addWebMessageListener
                    // Events not listed below are ignored.
                    when (payload.str("event")) {
                        "ready" -> {
                            ready.value = true
                            loading.value = false
                            // close() may have run before the page defined closeTeldalioCaller, so
                            // a "ready" that arrives while closing repeats the close request.
                            if (closing.value) webView.evaluateJavascript(
                                "window.closeTeldalioCaller();",
                                null,
                            )
                        }
                        "closed" -> vm.closeCall()
                        "error", "close-error" -> {
                            // Caps the page's message at 300 characters and falls back to fixed
                            // text when it is blank or missing. Resetting closing lets the user
                            // press close again.
                            val reason = payload.str("message").take(300).ifBlank {
                                "Не удалось завершить звонок"
                            }
                            error.value = reason
                            closing.value = false
                            loading.value = false
                        }
                        "refresh-invitation" -> {
                            val operation = payload.str("message")
                            // Exactly one of two page functions is called. JsonPrimitive renders
                            // each value as a quoted JSON string, so an id abc becomes "abc"
                            // inside the script.
                            vm.refreshCallGrant(call, operation) { id, grant, serverError ->
                                val target = JsonPrimitive(id)
                                val script = grant?.let {
                                    "window.setTeldalioIncomingGrant($target,${JsonPrimitive(it)});"
                                } ?: "window.failTeldalioIncomingGrant($target,${JsonPrimitive(serverError)});"
                                // The refresh may finish after the user has left or switched
                                // calls, so the current state is checked again here.
                                val active = vm.state.value.call
                                // Deliver the result only while this call is still the active one.
                                if (active?.id == call.id) webView.evaluateJavascript(script, null)
                            }
                        }
                    }
                }
                // An empty grant marks an outgoing call throughout this screen: startOutgoing is
                // true, and camera access is refused.
                val bridgeContext = obj(
                    "origin" to trustedOrigin,
                    "path" to trustedUrl.path,
                    "startOutgoing" to call.grant.isEmpty(),
                    "peer" to call.peer,
                ).toString()
                // The fetch wrapper below acts only in the top frame on the matching origin. It
                // adds X-Caller-Invitation to requests whose path equals this call's API path or
                // lies under it, and copies the original request's headers and body into a new
                // Request.
                val incomingContext = obj(
                    "origin" to trustedOrigin,
                    "path" to "/caller/api/calls/${call.id}",
                    "grant" to call.grant,
                ).toString()
                // For incoming calls, attach the invitation grant to requests for this call's API.
                val routeCoordinatorScript = if (call.grant.isNotEmpty()) {
                    "(function(c){if(window.top!==window||location.origin!==c.origin)return;window.__teldalioIncoming=c;" +
                        "const f=window.fetch;window.fetch=function(i,n){const u=new URL(i instanceof Request?i.url:i,location.href);if(" +
                        "u.origin===c.origin&&(u.pathname===c.path||u.pathname.startsWith(c.path+'/'))){const r=new Request(i,n);const h=new Headers(r.headers);" +
                        "h.set('X-Caller-Invitation',window.__teldalioIncoming.grant);return f.call(this,new Request(r,{headers:h}));}return f.call(this,i,n);};})($incomingContext);"
                } else ""
                // Appended after the context and fetch-wrapper code in one script, so those run
                // before the bridge code. The asset is read each time a WebView is built.
                val bridge = context.assets.open("caller-bridge.js").bufferedReader().use { it.readText() }
                // The presentation context is set only for the top frame on the matching origin
                // and exact call path.
                WebViewCompat.addDocumentStartJavaScript(
                    this,
                    "(function(c){if(window.top!==window||location.origin!==c.origin||location.pathname!==c.path)return;" +
                        "window.__teldalioCallerPresentation=c;} )($bridgeContext);" +
                        routeCoordinatorScript +
                        bridge,
                    setOf(trustedOrigin),
                )
            } else {
                // Leaving error set makes the check before loadUrl skip loading.
                error.value = "Обновите Android System WebView для звонков ExampleApp"
            }

            webViewClient = object : WebViewClient() {
                // Keep navigation on the call page of the trusted host.
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    val target = request.url
                    // Returning true cancels the navigation. Example: a main-frame link to another
                    // path on the same host is blocked, a subframe on that host may load any path,
                    // and any other host or scheme is blocked.
                    return !trusted(trustedUrl, target) ||
                        (request.isForMainFrame && target.path != trustedUrl.path)
                }

                override fun onReceivedError(
                    view: WebView,
                    request: WebResourceRequest,
                    failure: WebResourceError,
                ) {
                    // Failures of subresources and subframes leave the call window open.
                    if (request.isForMainFrame) {
                        error.value = "Не удалось загрузить окно звонка"
                        loading.value = false
                    }
                }

                override fun onReceivedSslError(
                    view: WebView,
                    handler: SslErrorHandler,
                    failure: SslError,
                ) {
                    // cancel() refuses the connection rather than proceeding past the certificate
                    // error.
                    handler.cancel()
                    error.value = "Не удалось проверить защищённое соединение"
                    loading.value = false
                }
            }

            webChromeClient = object : WebChromeClient() {
                override fun onPermissionRequest(request: PermissionRequest) {
                    val trustedFrame = trusted(trustedUrl, request.origin)
                    val allowedResources = request.resources.filter {
                        it == PermissionRequest.RESOURCE_AUDIO_CAPTURE ||
                            (call.grant.isNotEmpty() && it == PermissionRequest.RESOURCE_VIDEO_CAPTURE)
                    }
                    // Only one request may wait, because the launcher result is matched to the
                    // single stored request.
                    if (
                        !trustedFrame ||
                        allowedResources.isEmpty() ||
                        closing.value ||
                        permissionRequest.value != null
                    ) {
                        request.deny()
                        return
                    }
                    // Lists only the runtime permissions not yet held. When none are missing, the
                    // allowed resources are granted at once without a dialog.
                    val needed = buildList {
                        if (allowedResources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
                            add(Manifest.permission.RECORD_AUDIO)
                        }
                        if (allowedResources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                            add(Manifest.permission.CAMERA)
                        }
                    }.filter {
                        ContextCompat.checkSelfPermission(context, it) !=
                            PackageManager.PERMISSION_GRANTED
                    }
                    if (needed.isEmpty()) {
                        request.grant(allowedResources.toTypedArray())
                    } else {
                        permissionRequest.value = request
                        permissions.launch(needed.toTypedArray())
                    }
                }

                override fun onPermissionRequestCanceled(request: PermissionRequest) {
                    // Identity comparison, so cancelling some other request does not clear the
                    // stored one.
                    if (permissionRequest.value === request) permissionRequest.value = null
                }
            }

            // Loads only when the bridge was installed.
            if (error.value == null) loadUrl(call.url)
        }
    }

    // The pending request is denied before the WebView is destroyed, and the page is asked to
    // close its peer while it can still run script.
    DisposableEffect(webView) {
        onDispose {
            permissionRequest.value?.deny()
            permissionRequest.value = null
            webView.stopLoading()
            webView.evaluateJavascript("window.__teldalioPeer?.close(); delete window.__teldalioPeer;", null)
            webView.destroy()
        }
    }

    // The closing flag makes repeat calls no-ops. If the page lacks closeTeldalioCaller, the
    // fallback posts a "closed" message to this screen's own listener, whose "closed" branch then
    // calls vm.closeCall.
    fun close() {
        if (closing.value) return
        closing.value = true
        permissionRequest.value?.deny()
        permissionRequest.value = null
        // Before "ready", an error means no page is running that could report back, so the call is
        // closed directly.
        if (error.value != null && !ready.value) {
            vm.closeCall()
            return
        }
        // Let the page close the call; it reports back with a "closed" event.
        webView.evaluateJavascript(
            "if(typeof window.closeTeldalioCaller==='function'){window.closeTeldalioCaller();}" +
                "else{window.teldalioAndroid.postMessage(JSON.stringify({event:'closed',call_id:${JsonPrimitive(call.id)}}));}",
            null,
        )
    }

    // The back press and outside taps both go through close(), so the dialog waits for the page
    // instead of vanishing.
    Dialog(
        onDismissRequest = { close() },
        properties = DialogProperties(
            dismissOnBackPress = true,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        Surface(modifier = Modifier.fillMaxSize(), color = Color.White) {
            Box(modifier = Modifier.fillMaxSize()) {
                // The factory returns the remembered WebView, so recomposition reuses it and
                // update only adjusts text zoom.
                AndroidView(
                    factory = { webView },
                    modifier = Modifier.fillMaxSize(),
                    update = { it.settings.textZoom = (callerFontScale * 100).toInt() },
                )
                // Dims the page and blocks touches until "ready", an error or a failed load clears
                // loading.
                loading.value.let { busy ->
                    if (busy) Box(
                        modifier = Modifier.fillMaxSize().background(Color.Black.copy(0.45f)),
                        contentAlignment = Alignment.Center,
                    ) { CircularProgressIndicator() }
                }
            }
            // An empty onDismissRequest means only the buttons leave this alert. Retry clears
            // ready and loading so the next "ready" event ends the spinner again.
            error.value?.let { message ->
                AlertDialog(
                    onDismissRequest = {},
                    confirmButton = { TextButton(onClick = { close() }) { Text("Закрыть") } },
                    dismissButton = {
                        TextButton(onClick = {
                            // Without both WebView features no page was loaded, so the error stays.
                            if (!bridgeSupported) return@TextButton
                            error.value = null
                            ready.value = false
                            loading.value = true
                            webView.reload()
                        }) { Text("Повторить") }
                    },
                    title = { Text("Звонок") },
                    text = { Text(message) },
                )
            }
        }
    }

    // Routes the system back gesture through the same close path as the dialog.
    BackHandler { close() }
}
