/*
 * Draws the chat list's top bar inside a constraint-aware box and picks one of two modes from
 * state holders owned by the caller. While a pinned-order draft exists, the bar shows only Cancel
 * and Save buttons. Otherwise it shows a search control whose width animates between a 44dp button
 * and the full available width. The toolbar actions and the compact stories strip share the same
 * box and are hidden while search is open. Query edits go straight to the view model, and saving
 * and closing are handed to helpers that receive the same state holders.
 */
package pro.teldalio.android.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.teldalio.android.data.AppState
import pro.teldalio.android.data.PinnedOrderDraft
import pro.teldalio.android.data.TeldalioViewModel
import pro.teldalio.android.stories.StoriesCompact
import pro.teldalio.android.stories.StoriesListControls
import pro.teldalio.android.stories.StoriesScrollState

/**
 * Callers pass state holders rather than plain values so this composable can write them itself:
 * pinDraft, pinBusy and pinError for order editing, searchExpanded and query for search, and
 * create for the toolbar.
 */
@Composable
@Suppress("LongParameterList")
internal fun BoxWithConstraintsScope.ChatListBoxContent(
    stories: StoriesListControls,
    storiesPull: StoriesScrollState,
    pinDraft: MutableState<PinnedOrderDraft?>,
    vm: TeldalioViewModel,
    pinBusy: MutableState<Boolean>,
    pinError: MutableState<String?>,
    p: Palette,
    searchExpanded: MutableState<Boolean>,
    s: AppState,
    filtersOpened: Boolean,
    openSettings: () -> Unit,
    create: MutableState<Boolean>,
    searchFocus: FocusRequester,
    keyboard: SoftwareKeyboardController?,
    query: MutableState<String>,
    focus: FocusManager,
) {
    // A non-null draft switches the whole bar to order-editing mode, so search, actions and
    // stories are not composed at all in that mode.
    if (pinDraft.value != null) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Cancel drops the draft and its error, which returns the bar to normal mode on the
            // next recomposition. It is disabled while a save is in flight.
            TextButton(
                onClick = {
                    pinDraft.value = null
                    pinError.value = null
                },
                modifier = Modifier.frostedControl().height(44.dp)
                    .testTag("chatList.order.cancel"),
                enabled = !pinBusy.value,
                colors = neutralTextButtonColors(),
            ) { Text("Cancel") }
            // Save needs at least two room ids in the draft and no save in progress, so a draft
            // holding one room keeps the button disabled. The click lambda is remembered per view
            // model and reads the state holders only when invoked, so it always sees the current
            // draft.
            TextButton(
                onClick = remember(vm) { { saveOrder(vm, pinDraft, pinBusy, pinError) } },
                modifier = Modifier.frostedControl().height(44.dp)
                    .testTag("chatList.order.save"),
                enabled = !pinBusy.value && pinDraft.value!!.roomIds.size >= 2,
                colors = neutralTextButtonColors(),
            ) { ChatListSaveLabel(p, pinBusy) }
        }
    } else {
        // maxWidth comes from the enclosing BoxWithConstraintsScope, so the open search field
        // spans the whole bar.
        val expandedWidth = maxWidth
        val collapsedWidth = 44.dp
        val targetWidth = when {
            searchExpanded.value -> expandedWidth
            else -> collapsedWidth
        }
        // The width animates over 220ms in both directions. On a 360dp-wide bar, for example,
        // closing search shrinks the field from 360dp to 44dp.
        val searchWidth by animateDpAsState(
            targetValue = targetWidth,
            animationSpec = tween(durationMillis = 220),
            label = "chatSearchWidth",
        )
        val storyProfiles = stories.profiles
        val hasStories = !searchExpanded.value && storyProfiles.isNotEmpty()
        val actionsVisible = !searchExpanded.value

        // When search opens, the actions fade out in 90ms. When it closes, they fade back in over
        // 160ms after an 80ms delay, so they reappear while the field is still shrinking.
        AnimatedVisibility(
            visible = actionsVisible,
            modifier = Modifier.align(Alignment.CenterEnd),
            enter = fadeIn(animationSpec = tween(durationMillis = 160, delayMillis = 80)),
            exit = fadeOut(animationSpec = tween(durationMillis = 90)),
        ) {
            // The row builder returns a function, which is applied here to this AnimatedVisibility
            // scope.
            ChatListToolbarRow(
                state = s,
                filtersOpened = filtersOpened,
                vm = vm,
                // Actions only react once the search field has fully collapsed.
                actionsEnabled = !searchExpanded.value && searchWidth <= collapsedWidth,
                settings = openSettings,
                palette = p,
                create = create,
            )(this)
        }
        // Stories appear only while search is closed and at least one profile exists.
        if (hasStories) {
            // The padding keeps the strip 48dp from the start, clear of the 44dp search button,
            // and 136dp from the end, where the toolbar row is aligned. Its callbacks are
            // remembered per stories controller, so the strip gets the same lambdas until stories
            // changes.
            StoriesCompact(
                feed = stories.feed,
                expanded = false,
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .padding(start = 48.dp, end = 136.dp)
                    .fillMaxWidth(),
                onOwn = remember(stories) { ChatListOpenOwnAction(stories) },
                onPublish = remember(stories) { ChatListPublishAction(stories) },
                onAuthor = remember(stories) { ChatListOpenAuthorAction(stories) },
                arrivalRevision = stories.snapshot.arrivalRevision,
                arrivedAuthors = stories.snapshot.arrivedAuthors,
                scrollState = storiesPull,
            )
        }
        // The search box is declared last in this Box, so it draws above the stories and actions
        // as it widens over them.
        val searchBoxModifier = Modifier
            .align(Alignment.CenterStart)
            .width(searchWidth)
            .height(44.dp)
            .frostedControl(22.dp, true)
        Box(
            modifier = searchBoxModifier,
            contentAlignment = Alignment.TopStart,
        ) {
            if (searchExpanded.value) {
                Row(
                    Modifier.fillMaxSize(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        modifier = Modifier.size(44.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // While searchPending is set, an 18dp spinner replaces the search icon in
                        // the same 44dp slot, so the text field does not shift.
                        if (s.searchPending) {
                            CircularProgressIndicator(
                                Modifier.size(18.dp),
                                color = p.secondary,
                                strokeWidth = 2.dp,
                            )
                        } else {
                            Icon(
                                Icons.Outlined.Search,
                                null,
                                Modifier.size(22.dp),
                                tint = p.text,
                            )
                        }
                    }
                    // Each keystroke stores the new text and then calls vm.search with it. The IME
                    // Search key only hides the keyboard and starts no extra search.
                    BasicTextField(
                        value = query.value,
                        onValueChange = { query.value = it; vm.search(it) },
                        modifier = Modifier.weight(1f)
                            .focusRequester(searchFocus)
                            .testTag("chatList.search.field"),
                        textStyle = TextStyle(color = p.text, fontSize = 15.sp),
                        cursorBrush = SolidColor(p.accent),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                        keyboardActions = KeyboardActions(
                            onSearch = remember(keyboard) { { keyboard?.hide() } },
                        ),
                        singleLine = true,
                        decorationBox = { inner -> ChatListSearchBox(p, query)(inner) },
                    )
                    // The close lambda is keyed on every holder and controller it passes to
                    // closeSearch, so a new keyboard controller or focus manager produces a fresh
                    // lambda.
                    IconButton(
                        modifier = Modifier.size(44.dp)
                            .testTag("chatList.search.close"),
                        onClick = remember(query, vm, searchExpanded, focus, keyboard) {
                            { closeSearch(vm, focus, keyboard, query, searchExpanded) }
                        },
                    ) { ChatListCloseIcon(p) }
                }
            } else {
                // Opening only sets searchExpanded. The width animation, the action fade-out and
                // the switch to the text field all follow from that state.
                IconButton(
                    onClick = remember(searchExpanded) { { searchExpanded.value = true } },
                    modifier = Modifier.size(44.dp)
                        .testTag("chatList.search.open"),
                ) { ChatListOpenIcon(p) }
            }
        }
    }
}
