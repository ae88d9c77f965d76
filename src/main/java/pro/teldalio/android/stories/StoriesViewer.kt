/*
 * Shows one author's active stories in a full-screen dialog, one page at a time, with horizontal
 * swipes, a slide animation and a position counter. StoriesViewer filters active items, keeps the
 * current story id across recreation, tracks whether the app is in the foreground, and hands each
 * page to StoryPage. StoryPage combines the item with live StoriesInteractions state, which can
 * replace the URL, kind and headers. It then draws text, a photo or a video, plus spinner, error
 * and retry. It reports back through onPresented, and StoriesViewer turns that into at most one
 * onViewed per story key. StoryActions sends replies and likes through the interactions object,
 * and StoryVideo owns one ExoPlayer per URL and header set and releases it on dispose.
 */
package pro.teldalio.android.stories

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.togetherWith
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.ui.PlayerView
import coil.Coil
import coil.ImageLoader
import coil.request.CachePolicy
import coil.request.ImageRequest
import java.util.concurrent.TimeUnit
import kotlin.math.absoluteValue
import okhttp3.OkHttpClient
import pro.teldalio.android.data.safeHttp
import pro.teldalio.android.ui.LocalPalette
import pro.teldalio.android.ui.accent
import pro.teldalio.android.ui.formatMessageText
import pro.teldalio.android.ui.messageLink

/**
 * Entry point for one author. It closes itself when no story is active or when the saved current
 * id no longer matches a visible story. Navigation stops at both ends and never wraps or closes on
 * its own.
 */
@Composable
fun StoriesViewer(
    author: StoryAuthor,
    close: () -> Unit,
    onViewed: (StoryItem) -> Unit = {},
    interactions: StoriesInteractions? = null,
    privateTransport: okhttp3.OkHttpClient? = null
) {
    // Activity is checked once per author value, using the current time in seconds. A story that
    // expires while the viewer is open stays listed until a different author is passed.
    val visible = remember(author) {
        author.items.filter { it.active(System.currentTimeMillis() / 1000) }
    }
    // close() runs from an effect, not during composition, and the function returns before any
    // dialog is built.
    if (visible.isEmpty()) {
        LaunchedEffect(author.key) { close() }
        return
    }
    // Starts at the first story whose viewed is exactly false; null does not count as unviewed.
    // Example: viewed [true, null, false] starts on the third story, and [true, null] falls back
    // to the first. The saved value is keyed by author.key, so a new author starts fresh.
    var currentId by rememberSaveable(author.key) {
        mutableStateOf(visible.firstOrNull { it.viewed == false }?.id ?: visible.first().id)
    }
    // indexOfFirst gives -1 when a restored id is not among the visible stories, and that case
    // closes the viewer.
    val index = visible.indexOfFirst { it.id == currentId }
    if (index < 0) {
        LaunchedEffect(currentId) { close() }
        return
    }
    // Live interaction state is looked up by story key. With no interactions object the map is
    // empty and every page gets a default StoryInteractionState.
    val liveStates = interactions?.states?.collectAsState()?.value ?: emptyMap()
    // Guards onViewed so each story key is reported at most once per author, even though a page's
    // onPresented can fire again after returning to the foreground or swiping back.
    val presentedKeys = remember(author.key) { mutableSetOf<String>() }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Seeded from the lifecycle's current state, then kept in step by the START and STOP events
    // below. Video playback and view reporting both depend on it.
    var appForeground by remember {
        mutableStateOf(lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))
    }
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> appForeground = true
                Lifecycle.Event.ON_STOP -> appForeground = false
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // Both helpers read the index from the current composition, which is why the gesture handler
    // is restarted whenever index changes.
    fun forward() { if (index < visible.lastIndex) currentId = visible[index + 1].id }
    fun back() { if (index > 0) currentId = visible[index - 1].id }
    val palette = LocalPalette.current
    val accent = palette.accent
    val density = LocalDensity.current
    // The swipe threshold is 48dp in pixels. Example: at density 2.75 it is 132px.
    val swipeThresholdPx = with(density) { 48.dp.toPx() }
    var mediaInteracting by remember(author.key) { mutableStateOf(false) }
    // The dialog spans the whole window and draws behind the system bars; the Column below adds
    // the system bar and keyboard insets back as padding.
    Dialog(
        onDismissRequest = close,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        )
    ) {
        val view = LocalView.current
        // Runs after every successful composition and sets light or dark bar icons from
        // palette.dark on the dialog's own window. If the view's parent is not a
        // DialogWindowProvider, nothing changes.
        SideEffect {
            val window = (view.parent as? DialogWindowProvider)?.window
            if (window != null) {
                val controller = WindowCompat.getInsetsController(window, view)
                controller.isAppearanceLightStatusBars = !palette.dark
                controller.isAppearanceLightNavigationBars = !palette.dark
            }
        }
        Column(
            Modifier
                .fillMaxSize()
                .background(palette.background)
                .windowInsetsPadding(WindowInsets.systemBars)
                .imePadding()
                .testTag("stories.viewer")
        ) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(
                    Modifier.weight(1f).padding(horizontal = 8.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        author.name,
                        color = palette.text,
                        fontSize = 17.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.testTag("stories.viewer.author")
                    )
                    if (author.profileName.isNotBlank()) {
                        Text(
                            author.profileName,
                            color = palette.secondary,
                            fontSize = 12.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
                IconButton(
                    onClick = close,
                    modifier = Modifier.size(44.dp).testTag("stories.viewer.close")
                ) {
                    Canvas(Modifier.size(20.dp)) {
                        val stroke = 2.dp.toPx()
                        drawLine(
                            palette.text,
                            Offset(0f, 0f),
                            Offset(size.width, size.height),
                            stroke
                        )
                        drawLine(
                            palette.text,
                            Offset(size.width, 0f),
                            Offset(0f, size.height),
                            stroke
                        )
                    }
                }
            }
            // The pager is keyed by index, with contentKey taken from the story key. A higher
            // target index slides in from the right and a lower one from the left, while the old
            // page leaves the opposite way. The pointerInput keys include index so the forward and
            // back closures never use a stale position.
            AnimatedContent(
                targetState = index,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .clipToBounds()
                    .pointerInput(author.key, index) {
                    // Totals for the whole drag, reset at each drag start, so the direction is
                    // decided only when the finger lifts.
                    var horizontal = 0f
                    var vertical = 0f
                    detectDragGestures(
                        onDragStart = {
                            horizontal = 0f
                            vertical = 0f
                        },
                        onDragEnd = {
                            // Swipes are ignored while the photo is being zoomed or panned
                            if (!mediaInteracting && horizontal.absoluteValue > swipeThresholdPx && horizontal.absoluteValue > vertical.absoluteValue) {
                                // A leftward swipe (negative x) moves forward. Example: horizontal
                                // -150, vertical 40 and a 132px threshold advance one story, while
                                // horizontal -150 with vertical 200 does nothing.
                                if (horizontal < 0) forward() else back()
                            }
                        }
                    ) { change, delta ->
                        change.consume()
                        // Raw deltas are summed with no direction lock; mostly vertical drags are
                        // rejected at the end instead.
                        horizontal += delta.x
                        vertical += delta.y
                    }
                },
                transitionSpec = {
                    val direction = if (targetState > initialState) 1 else -1
                    (slideInHorizontally(
                        animationSpec = tween(280, easing = FastOutSlowInEasing),
                        initialOffsetX = { width -> direction * width }
                    ) + fadeIn(animationSpec = tween(180))) togetherWith
                        (slideOutHorizontally(
                            animationSpec = tween(280, easing = FastOutSlowInEasing),
                            targetOffsetX = { width -> -direction * width }
                        ) + fadeOut(animationSpec = tween(180)))
                },
                contentKey = { visible[it].key },
                label = "stories.viewer.slide"
            ) { pageIndex ->
                val item = visible[pageIndex]
                // During a transition both the outgoing and the incoming page are composed, but
                // only the page at the current index is active, so the outgoing video stops
                // playing. The last argument funnels into presentedKeys before onViewed is called.
                StoryPage(
                    item,
                    liveStates[item.key] ?: StoryInteractionState(),
                    pageIndex == index,
                    appForeground,
                    interactions,
                    privateTransport,
                    { mediaInteracting = it },
                    { if (presentedKeys.add(item.key)) onViewed(item) }
                )
            }
            // A one-based position, e.g. index 0 of 3 shows "1 из 3".
            Text(
                "${index + 1} из ${visible.size}",
                color = palette.secondary,
                fontSize = 13.sp,
                modifier = Modifier.align(Alignment.CenterHorizontally).padding(12.dp).testTag("stories.position")
            )
        }
    }
}

/**
 * Renders one story and its state. Refreshed media from the interaction state overrides the item's
 * own URL, kind and headers field by field. Loading state and errors are kept per item key, and
 * the retry counter remounts the media.
 */
@Composable
private fun StoryPage(
    item: StoryItem,
    interactionState: StoryInteractionState,
    active: Boolean,
    appForeground: Boolean,
    interactions: StoriesInteractions?,
    privateTransport: okhttp3.OkHttpClient?,
    onInteraction: (Boolean) -> Unit,
    onPresented: () -> Unit
) {
    val palette = LocalPalette.current
    val link = messageLink(palette, false)
    val formattedCaption = remember(item.caption, link) { formatMessageText(item.caption, linkColor = link) }
    val refreshed = interactionState.media
    val mediaUrl = refreshed?.url ?: item.mediaUrl
    val mediaKind = refreshed?.kind ?: item.kind
    val mediaHeaders = refreshed?.headers ?: item.mediaHeaders
    // Media counts as private when the item is protected or the refreshed media is marked
    // view-only. Only private media gets request headers and the separate cache-less loader.
    val privateMedia = item.protected || interactionState.media?.viewOnly == true
    val context = LocalContext.current
    // Protected media is loaded without caches, redirects or retries
    val privateImageLoader = remember(privateMedia, privateTransport, context) {
        // Rebuilt whenever privateness, transport or context changes. When a transport is given,
        // its builder is the starting point so its settings carry over, and Coil's network
        // observer is enabled only when no transport is supplied. Non-private media uses null here
        // and falls back to the shared Coil loader.
        if (privateMedia) {
            ImageLoader.Builder(context)
                .okHttpClient(
                    (privateTransport?.newBuilder() ?: OkHttpClient.Builder())
                        .followRedirects(false)
                        .followSslRedirects(false)
                        .cache(null)
                        .retryOnConnectionFailure(false)
                        .readTimeout(180, TimeUnit.SECONDS)
                        .build()
                )
                .diskCache(null)
                .memoryCache(null)
                .networkObserverEnabled(privateTransport == null)
                .build()
        } else null
    }
    // Shuts down a private loader when it is replaced or the page leaves composition; the null
    // loader needs no cleanup.
    DisposableEffect(privateImageLoader) { onDispose { privateImageLoader?.shutdown() } }
    // Reset whenever the item or its media URL changes. TEXT stories count as ready at once, so
    // they are reported as presented without loading anything.
    var ready by remember(item.key, mediaUrl) {
        mutableStateOf(mediaKind == StoryMediaKind.TEXT)
    }
    var mediaError by remember(item.key) { mutableStateOf<String?>(null) }
    // Incremented only by Retry. It is part of the media key blocks, so changing it throws away
    // the photo or player and loads again.
    var mediaAttempt by remember(item.key) { mutableIntStateOf(0) }

    // Asks the interactions object for media each time this page becomes active, but only for
    // stories the user is allowed to view.
    LaunchedEffect(item.key, active, interactions) {
        if (active && item.canView) interactions?.media(item)
    }
    // Fires whenever ready, foreground and active are all true together. It can run again after
    // any of them flips back, which is why StoriesViewer deduplicates by key.
    LaunchedEffect(item.key, ready, appForeground, active) {
        if (ready && appForeground && active) onPresented()
    }
    Column(Modifier.fillMaxSize()) {
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
            // A story that cannot be viewed shows only this notice, whatever its media kind.
            if (!item.canView) {
                Text(
                    "Эта история недоступна для просмотра в Teldalio",
                    color = palette.text,
                    modifier = Modifier.padding(24.dp)
                )
            } else when (mediaKind) {
                StoryMediaKind.UNSUPPORTED -> {
                    Text(
                        "Этот формат истории пока не поддерживается",
                        color = palette.text,
                        modifier = Modifier.padding(24.dp)
                    )
                }
                StoryMediaKind.TEXT -> {
                    Text(
                        formattedCaption,
                        color = palette.text,
                        fontSize = 26.sp,
                        modifier = Modifier.padding(24.dp).testTag("stories.viewer.text")
                    )
                }
                StoryMediaKind.IMAGE -> {
                    // Any change of item, URL or retry count discards the current photo and starts
                    // a new load.
                    key(item.key, mediaUrl, mediaAttempt) {
                        if (mediaUrl.isNotBlank()) {
                            // Private photos get an explicit request with the headers attached and
                            // memory and disk caching disabled, while network reads stay allowed.
                            // Other photos pass the bare URL string to the shared loader with its
                            // default caching.
                            val model = if (privateMedia) ImageRequest.Builder(context).data(mediaUrl).apply {
                                mediaHeaders.forEach { (name, value) -> addHeader(name, value) }
                                memoryCachePolicy(CachePolicy.DISABLED)
                                diskCachePolicy(CachePolicy.DISABLED)
                                networkCachePolicy(CachePolicy.ENABLED)
                            }.build() else mediaUrl
                            StoryZoomablePhoto(
                                model,
                                privateImageLoader ?: Coil.imageLoader(context),
                                onInteraction,
                                { ready = true; mediaError = null },
                                { ready = false; mediaError = "Не удалось загрузить фото" }
                            )
                        }
                    }
                }
                StoryMediaKind.VIDEO -> {
                    key(item.key, mediaUrl, mediaAttempt) {
                        // Playback runs only while the app is in the foreground and this page is
                        // active. Headers are forwarded only for private media, which is also what
                        // gives StoryVideo its restricted network client.
                        if (mediaUrl.isNotBlank()) StoryVideo(
                            mediaUrl,
                            appForeground && active,
                            if (privateMedia) mediaHeaders else emptyMap(),
                            privateTransport,
                            { ready = true; mediaError = null },
                            { ready = false; mediaError = "Не удалось воспроизвести видео" }
                        )
                    }
                }
            }
            // The spinner shows for viewable, supported media that is not ready yet and has no
            // error from either source. A blank URL draws no media, so in that case the spinner
            // stays.
            if (item.canView && mediaKind != StoryMediaKind.UNSUPPORTED && !ready && mediaError == null && interactionState.mediaError == null) {
                CircularProgressIndicator(Modifier.size(32.dp), color = palette.accent, strokeWidth = 2.dp)
            }
            if (item.canView && (mediaError != null || interactionState.mediaError != null)) {
                Column(
                    Modifier,
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top
                ) {
                    // An error from the interaction state takes precedence over the local load or
                    // playback error.
                    Text(
                        interactionState.mediaError ?: mediaError.orEmpty(),
                        color = palette.text
                    )
                    // Retry clears the local error, marks the media not ready and remounts it
                    // through mediaAttempt. It also asks the interactions object for media again
                    // with the second argument set to true.
                    TextButton(onClick = {
                        mediaAttempt++
                        mediaError = null
                        ready = false
                        interactions?.media(item, true)
                    }) {
                        Text("Повторить", color = palette.text)
                    }
                }
            }
        }
        // Non-text stories show the caption under the media, cut to six lines; for TEXT stories
        // the caption is already the body.
        if (mediaKind != StoryMediaKind.TEXT && item.caption.isNotBlank()) {
            Text(
                formattedCaption,
                color = palette.text,
                maxLines = 6,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(16.dp).testTag("stories.viewer.caption")
            )
        }
        // Read and action errors from the interaction state are listed in that order, and null
        // entries are skipped.
        listOfNotNull(interactionState.readError, interactionState.actionError).forEach { reason ->
            Text(
                reason,
                color = palette.secondary,
                fontSize = 12.sp,
                modifier = Modifier.padding(horizontal = 16.dp)
            )
        }
        // The action row appears only when an interactions object exists and the story allows a
        // like, a reply or both.
        if (interactions != null && (item.canLike || item.canReply)) {
            StoryActions(item, interactionState, interactions)
        }
    }
}

/**
 * Reply field, send button and like button for one story, plus a follow-up button when a reply's
 * outcome is unknown. All actions go to the interactions object, and the state passed in decides
 * which controls are enabled.
 */
@Composable
private fun StoryActions(
    item: StoryItem,
    state: StoryInteractionState,
    interactions: StoriesInteractions,
) {
    val palette = LocalPalette.current
    // A confirmed reply bumps replyRevision, which clears the draft.
    var reply by remember(item.key, state.replyRevision) { mutableStateOf("") }
    // Reply input and sending are locked while a reply is pending or its result is ambiguous.
    val replyOpen = !state.replyPending && !state.replyAmbiguous
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (item.canReply) {
            OutlinedTextField(
                value = reply,
                onValueChange = { reply = it },
                modifier = Modifier.weight(1f).testTag("stories.viewer.reply"),
                enabled = replyOpen,
                placeholder = { Text("Ответить на историю") },
                singleLine = true,
            )
            // Sends the draft as typed; blank drafts are blocked. The draft is also keyed by
            // item.key, so switching stories starts it empty.
            TextButton(
                onClick = { interactions.reply(item, reply) },
                enabled = replyOpen && reply.isNotBlank(),
                modifier = Modifier.testTag("stories.viewer.send"),
            ) { Text("Отправить", color = palette.text) }
        } else Spacer(Modifier.weight(1f))
        // The filled heart shows only when liked is exactly true, so null counts as not liked. The
        // button is disabled while a like request is pending.
        if (item.canLike) TextButton(
            onClick = { interactions.like(item) },
            enabled = !state.likePending,
            modifier = Modifier.testTag("stories.viewer.like"),
        ) { Text(if (item.liked == true) "♥" else "♡", color = palette.accent, fontSize = 22.sp) }
    }
    // Shown only for an ambiguous reply; it lets the user confirm they checked the chat before
    // replying again.
    if (state.replyAmbiguous) TextButton(
        onClick = { interactions.checkedReply(item) },
        modifier = Modifier.padding(horizontal = 8.dp),
    ) { Text("Я проверил чат, ответить снова", color = palette.text) }
}

/**
 * Plays one URL in an ExoPlayer shown through a controller-less PlayerView. It reports ready each
 * time playback reaches READY and reports an error on playback failure or an unaccepted URL.
 */
@Composable
private fun StoryVideo(
    url: String,
    active: Boolean,
    headers: Map<String, String> = emptyMap(),
    transport: okhttp3.OkHttpClient? = null,
    onReady: () -> Unit,
    onError: () -> Unit
) {
    val context = LocalContext.current
    // The listener is registered once per player, so it reads these holders to reach the newest
    // callbacks after recomposition.
    val readyState = rememberUpdatedState(onReady)
    val errorState = rememberUpdatedState(onError)
    // A new player is built whenever the URL or headers change. With headers, it loads through an
    // OkHttp client that has no redirects, no cache, no connection retries and a 180s read
    // timeout, sends the headers with every request, and uses a load-error policy with zero
    // minimum retries. Without headers it keeps ExoPlayer's default media source. Audio focus is
    // managed, and playback pauses when audio becomes noisy.
    val player = remember(url, headers) { ExoPlayer.Builder(context).apply {
        if (headers.isNotEmpty()) {
            val client = (transport?.newBuilder() ?: OkHttpClient.Builder())
                .followRedirects(false).followSslRedirects(false).cache(null)
                .retryOnConnectionFailure(false).readTimeout(180, TimeUnit.SECONDS).build()
            setMediaSourceFactory(
                DefaultMediaSourceFactory(context).setDataSourceFactory(
                    OkHttpDataSource.Factory(client).setDefaultRequestProperties(headers)
                ).setLoadErrorHandlingPolicy(DefaultLoadErrorHandlingPolicy(0))
            )
        }
    }.setAudioAttributes(
        AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(),
        true
    ).setHandleAudioBecomingNoisy(true).build() }
    // The player is released on dispose, which also covers URL changes, because remember hands
    // over a new player and this effect's keys change with it.
    DisposableEffect(player, url) {
        val listener = object : Player.Listener {
            // Called on every transition to READY, including after rebuffering, so the ready flag
            // can be set more than once.
            override fun onPlaybackStateChanged(state: Int) { if (state == Player.STATE_READY) readyState.value() }
            override fun onPlayerError(error: PlaybackException) { errorState.value() }
        }
        player.addListener(listener)
        if (url.safeHttp() || url.startsWith("file://")) {
            player.setMediaItem(MediaItem.fromUri(url)); player.prepare()
        } else errorState.value()
        onDispose { player.removeListener(listener); player.release() }
    }
    // Playback follows the active flag each time it changes.
    LaunchedEffect(active) { player.playWhenReady = active }
    // The view is created once, bound to the player that exists at that moment, and shows no
    // controller.
    AndroidView(
        factory = { PlayerView(it).apply { this.player = player; useController = false } },
        modifier = Modifier.fillMaxSize()
    )
}
