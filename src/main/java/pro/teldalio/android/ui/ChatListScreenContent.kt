/*
 * Lays out the chat list screen as a stack of layers inside the caller's Box: the pull-to-refresh
 * room list, an optional shared backdrop pane, the header row, the animated filter row, and the
 * stories overlay. Later children draw on top of earlier ones, so the overlay is uppermost. The
 * header writes its measured height into headerInset and the filter row writes its height into
 * filterHeight. filterTopInPixels combines those with the stories scroll state to place the filter
 * row and to size the backdrop pane.
 */
package pro.teldalio.android.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.PullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import pro.teldalio.android.data.AppState
import pro.teldalio.android.data.PinnedOrderDraft
import pro.teldalio.android.data.Room
import pro.teldalio.android.data.TeldalioViewModel
import pro.teldalio.android.stories.StoriesListControls
import pro.teldalio.android.stories.StoriesMorphOverlay
import pro.teldalio.android.stories.StoriesScrollState

/**
 * Holds every state holder and callback the screen needs, so invoke takes only the BoxScope it
 * aligns its layers in. Many fields are shared MutableState objects: some layers write them and
 * others read them during layout, which ties the positions of the header, filters and backdrop
 * together.
 */
internal class ChatListScreenContent(
    private val combinedFilterChrome: Boolean,
    private val storiesList: LazyListState,
    private val density: Density,
    private val storiesPull: StoriesScrollState,
    private val filtersTransition: MutableTransitionState<Boolean>,
    private val stories: StoriesListControls,
    private val canvas: State<Color>,
    private val s: AppState,
    private val vm: TeldalioViewModel,
    private val refreshState: PullToRefreshState,
    private val headerInset: MutableState<Dp>,
    private val archive: () -> Unit,
    private val visibleRooms: List<Room>,
    private val p: Palette,
    private val query: MutableState<String>,
    private val chooseProfiles: () -> Unit,
    private val pinScope: CoroutineScope,
    private val filterHeight: MutableIntState,
    private val pinError: MutableState<String?>,
    private val pinBusy: MutableState<Boolean>,
    private val pinDraft: MutableState<PinnedOrderDraft?>,
    private val menuRoom: MutableState<Room?>,
    private val menuAnchor: MutableState<IntRect?>,
    private val searchExpanded: MutableState<Boolean>,
    private val filtersOpened: Boolean,
    private val settings: () -> Unit,
    private val create: MutableState<Boolean>,
    private val searchFocus: FocusRequester,
    private val keyboard: SoftwareKeyboardController?,
    private val focusManager: FocusManager,
    private val readingAll: MutableState<Boolean>,
    private val confirmReadAll: MutableState<Boolean>,
    private val tagManagement: MutableState<Boolean>,
    private val filterError: MutableState<String?>,
) {
    // The opt-in is required because PullToRefreshBox is an experimental Material 3 API; invoke
    // must be called from inside a Box so that scope can align the overlaid layers.
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke(scope: BoxScope) {
        // The base layer fills the whole area, and the room list inside it receives headerInset
        // and filterHeight so it can account for the chrome drawn above it.
        Box(Modifier.fillMaxSize().background(canvas.value)
            .chromeBackdropSource()) {
            // A pull refreshes both the view model and the stories feed. The spinner follows
            // s.refreshing, so it stays visible until the app state reports that the refresh has
            // finished, not just until onRefresh returns.
            PullToRefreshBox(
                isRefreshing = s.refreshing,
                onRefresh = {
                    vm.refreshNow()
                    stories.refresh.invoke()
                },
                state = refreshState,
                modifier = Modifier.fillMaxSize(),
                indicator = {
                    with(ChatListPullIndicator(refreshState, s, headerInset)) { Indicator() }
                },
            ) {
                ChatListRooms(
                    storiesList,
                    density,
                    stories,
                    canvas,
                    storiesPull,
                    archive,
                    visibleRooms,
                    p,
                    vm,
                    s,
                    query,
                    chooseProfiles,
                    pinScope,
                    headerInset,
                    filterHeight,
                    pinError,
                    pinBusy,
                    pinDraft,
                    menuRoom,
                    menuAnchor,
                )
            }
        }
        // The pane is drawn only in combined-chrome mode, as one backdrop behind both the header
        // and the filter row; in the other mode the header draws its own frosted bar.
        if (combinedFilterChrome) Box(
            with(scope) { Modifier.align(Alignment.TopStart) }.fillMaxWidth().layout { measurable, constraints ->
                // The backdrop pane reaches from the top down to just below the filter row.
                val topPx = filterTopInPixels(storiesList, density, storiesPull, headerInset)
                // As an example, with the filter top at 120 px, a 48 px filter row and 28 dp at
                // density 2 (56 px), the pane is 224 px tall.
                val contentHeight = topPx + filterHeight.intValue + 28.dp.roundToPx()
                // Clamping keeps the fixed height inside the parent's limit, so the exact min and
                // max passed to the child below are always a valid constraint pair.
                val height = contentHeight.coerceIn(0, constraints.maxHeight)
                val placeable = measurable.measure(
                    constraints.copy(
                        minHeight = height,
                        maxHeight = height,
                    ),
                )
                layout(placeable.width, height) {
                    placeable.place(0, 0)
                }
            }.sharedFilterBackdrop(
                canvas.value,
                {
                    // Both values are in pixels. With the header at 64 px and the filter top at 40
                    // px, the lambda returns 64 to 64, an empty band, because the filter has
                    // scrolled under the header.
                    val topPadding = with(density) { headerInset.value.roundToPx() }
                    val filterTop = filterTopInPixels(storiesList, density.density, storiesPull, headerInset)
                    // This is the band between the header bottom and the filter top. It is empty
                    // when the filter sits at or above the header bottom, because no band is
                    // visible then.
                    if (filterTop > topPadding) topPadding to filterTop else topPadding to topPadding
                },
            ),
        )
        // The header's measured height feeds headerInset in dp, so any size change moves the room
        // list, the filter row and the backdrop. In combined mode it uses the plain canvas colour,
        // because the shared pane supplies the backdrop.
        Column(
            modifier = with(scope) { Modifier.align(Alignment.TopCenter) }
                .onSizeChanged { size: IntSize ->
                    headerInset.value = with(density) { size.height.toDp() }
                }
                .fillMaxWidth()
                .then(
                    if (combinedFilterChrome) Modifier.background(canvas.value)
                    else Modifier.frostedBar(),
                )
                .heightIn(min = 56.dp)
                .padding(vertical = 6.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The 44 dp row plus 6 dp of vertical padding on each side gives exactly the 56 dp
            // minimum height of the header.
            BoxWithConstraints(
                Modifier.fillMaxWidth().padding(horizontal = 8.dp).height(44.dp),
            ) {
                ChatListBoxContent(
                    stories,
                    storiesPull,
                    pinDraft,
                    vm,
                    pinBusy,
                    pinError,
                    p,
                    searchExpanded,
                    s,
                    filtersOpened,
                    settings,
                    create,
                    searchFocus,
                    keyboard,
                    query,
                    focusManager,
                )
            }
        }
        // filtersTransition drives showing and hiding. The offset lambda is read in the placement
        // phase, so stories scrolling moves the row without recomposition. Its reported height
        // feeds the backdrop pane's size, which therefore follows the expand and shrink animation.
        AnimatedVisibility(
            visibleState = filtersTransition,
            modifier = with(scope) { Modifier.align(Alignment.TopStart) }.offset {
                val y = filterTopInPixels(storiesList, density, storiesPull, headerInset)
                IntOffset(0, y)
            }.onSizeChanged { size -> filterHeight.intValue = size.height },
            enter = expandVertically(animationSpec = tween(240), expandFrom = Alignment.Top) + fadeIn(
                animationSpec = tween(180),
            ),
            exit = shrinkVertically(animationSpec = tween(240), shrinkTowards = Alignment.Top) +
                fadeOut(animationSpec = tween(180)),
        ) {
            ChatListFilters(
                s,
                visibleRooms,
                storiesPull,
                vm,
                query,
                chooseProfiles,
                readingAll,
                confirmReadAll,
                tagManagement,
                filterError,
                p,
            )
        }
        // The overlay is the last child, so it draws above every other layer. It ignores touches
        // while search is expanded or a pinned-order draft is open, so it cannot intercept input
        // meant for those modes.
        StoriesMorphOverlay(
            feed = stories.feed,
            scroll = storiesPull,
            interactionEnabled = !searchExpanded.value && pinDraft.value == null,
        )
    }
}
