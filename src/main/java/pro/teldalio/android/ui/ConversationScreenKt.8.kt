/*
 * Private helpers that each call one composable of the conversation screen again, passing every
 * argument through as it came except the change-flag words. Each helper takes the composable's
 * arguments first, then the flag words, then the Composer and a trailing Int it never reads. It
 * reorders these to fit the callee's own signature, where the Composer comes before the flags. The
 * helpers share no state, and their only work is adjusting the flags through updateChangedFlags
 * from the Compose runtime. Several helpers are exact copies of one another, so a change to a
 * callee's parameters has to be repeated in every copy.
 */
package pro.teldalio.android.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import pro.teldalio.android.data.AppState
import pro.teldalio.android.data.MediaFile
import pro.teldalio.android.data.Message
import pro.teldalio.android.data.MessageRow
import pro.teldalio.android.data.Reply
import pro.teldalio.android.data.Room
import pro.teldalio.android.data.TeldalioViewModel
import pro.teldalio.android.data.WhatsAppHistoryState
import pro.teldalio.android.media.AudioController

// Restart callbacks registered on each composable's recompose scope. Each one re-invokes its
// composable with the same arguments and the change flags refreshed (bit 0 forced on).

@Suppress("UNUSED_PARAMETER")
private fun restartConversationScreen1(
    state: AppState,
    vm: TeldalioViewModel,
    audio: AudioController,
    changed: Int,
    composer: Composer,
    force: Int,
) {
    // Setting bit 0 before the update marks the call as forced. The callee's body then runs again
    // instead of being skipped because its inputs compared equal.
    ConversationScreen(state, vm, audio, composer, updateChangedFlags(changed or 1))
}

@Suppress("UNUSED_PARAMETER")
private fun restartConversationScreen2(
    state: AppState,
    vm: TeldalioViewModel,
    audio: AudioController,
    changed: Int,
    composer: Composer,
    force: Int,
) {
    // Same body as restartConversationScreen1. Keep the two in step whenever ConversationScreen's
    // parameter list changes.
    ConversationScreen(state, vm, audio, composer, updateChangedFlags(changed or 1))
}

@Suppress("UNUSED_PARAMETER")
private fun restartDateCapsule(
    text: String,
    modifier: Modifier,
    changed: Int,
    defaults: Int,
    composer: Composer,
    force: Int,
) {
    // The defaults mask goes through as it came. A parameter the first caller left out, such as
    // modifier, is therefore replaced by its default again inside DateCapsule, rather than taken
    // from the value passed here.
    DateCapsule(text, modifier, composer, updateChangedFlags(changed or 1), defaults)
}

@Suppress("UNUSED_PARAMETER")
private fun restartDatePill(
    text: String,
    capsuleModifier: Modifier,
    changed: Int,
    defaults: Int,
    composer: Composer,
    force: Int,
) {
    // DatePill has the same shape as DateCapsule: text, a modifier, then the flags and the
    // defaults mask, in the callee's order.
    DatePill(text, capsuleModifier, composer, updateChangedFlags(changed or 1), defaults)
}

@Suppress("UNUSED_PARAMETER", "LongParameterList")
private fun restartInlineDatePill(
    band: StickyDateBand,
    list: LazyListState,
    coordinates: StickyDateCoordinates,
    headerInset: Float,
    diagnostics: Boolean,
    changed: Int,
    composer: Composer,
    force: Int,
) {
    // There is no defaults word here, so every parameter of InlineDatePill__jt2gSs, including
    // headerInset and diagnostics, is given explicitly on each call.
    InlineDatePill__jt2gSs(band, list, coordinates, headerInset, diagnostics, composer, updateChangedFlags(changed or 1))
}

@Suppress("UNUSED_PARAMETER", "LongParameterList")
private fun restartMediaPreview(
    file: MediaFile,
    modifier: Modifier,
    onDownload: (Long) -> Unit,
    onOpen: () -> Unit,
    onCancel: () -> Unit,
    maxWidth: Float,
    outgoing: Boolean,
    compact: Boolean,
    progress: Float?,
    failed: Boolean,
    changed: Int,
    defaults: Int,
    composer: Composer,
    force: Int,
) {
    // The ten arguments pass in declaration order. progress is nullable and reaches
    // MediaPreview_zadm560 exactly as held, null included, so a missing progress stays missing
    // after a restart.
    MediaPreview_zadm560(
        file, modifier, onDownload, onOpen, onCancel, maxWidth, outgoing, compact, progress, failed, composer,
        updateChangedFlags(changed or 1), defaults,
    )
}

@Suppress("UNUSED_PARAMETER")
private fun restartMediaUploadIndicator(
    failed: Boolean,
    progress: Float?,
    queued: Boolean,
    changed: Int,
    defaults: Int,
    composer: Composer,
    force: Int,
) {
    // failed, progress and queued keep the callee's order. Swapping the two Boolean arguments
    // would still compile but invert their meaning.
    MediaUploadIndicator(failed, progress, queued, composer, updateChangedFlags(changed or 1), defaults)
}

@Suppress("UNUSED_PARAMETER", "LongParameterList")
private fun restartMessageBubble1(
    row: MessageRow, room: Room, state: AppState, audio: AudioController,
    first: Boolean, last: Boolean, selected: Boolean, selectionMode: Boolean,
    pressedMessages: Map<Long, Boolean>, onPressedChange: (Message, Boolean) -> Unit,
    onReply: (Message) -> Unit, onOpen: (Message) -> Unit,
    onSelect: (Message) -> Unit, onTogglePlayback: (Message) -> Unit, vm: TeldalioViewModel,
    changed: Int, changed1: Int, defaults: Int, composer: Composer, force: Int,
) {
    // With fifteen arguments the flags span two words. Only the first word gets bit 0, since that
    // word carries the force flag. changed1 holds state for the later parameters and is only
    // passed through updateChangedFlags.
    MessageBubble(
        row, room, state, audio, first, last, selected, selectionMode, pressedMessages, onPressedChange,
        onReply, onOpen, onSelect, onTogglePlayback, vm, composer, updateChangedFlags(changed or 1),
        updateChangedFlags(changed1), defaults,
    )
}

@Suppress("UNUSED_PARAMETER", "LongParameterList")
private fun restartMessageBubble2(
    row: MessageRow, room: Room, state: AppState, audio: AudioController,
    first: Boolean, last: Boolean, selected: Boolean, selectionMode: Boolean,
    pressedMessages: Map<Long, Boolean>, onPressedChange: (Message, Boolean) -> Unit,
    onReply: (Message) -> Unit, onOpen: (Message) -> Unit,
    onSelect: (Message) -> Unit, onTogglePlayback: (Message) -> Unit, vm: TeldalioViewModel,
    changed: Int, changed1: Int, defaults: Int, composer: Composer, force: Int,
) {
    // Identical to restartMessageBubble1. All three MessageBubble copies must change together.
    MessageBubble(
        row, room, state, audio, first, last, selected, selectionMode, pressedMessages, onPressedChange,
        onReply, onOpen, onSelect, onTogglePlayback, vm, composer, updateChangedFlags(changed or 1),
        updateChangedFlags(changed1), defaults,
    )
}

@Suppress("UNUSED_PARAMETER", "LongParameterList")
private fun restartMessageBubble3(
    row: MessageRow, room: Room, state: AppState, audio: AudioController,
    first: Boolean, last: Boolean, selected: Boolean, selectionMode: Boolean,
    pressedMessages: Map<Long, Boolean>, onPressedChange: (Message, Boolean) -> Unit,
    onReply: (Message) -> Unit, onOpen: (Message) -> Unit,
    onSelect: (Message) -> Unit, onTogglePlayback: (Message) -> Unit, vm: TeldalioViewModel,
    changed: Int, changed1: Int, defaults: Int, composer: Composer, force: Int,
) {
    // Third copy. vm comes after the four Message callbacks here and must stay in that position to
    // match MessageBubble.
    MessageBubble(
        row, room, state, audio, first, last, selected, selectionMode, pressedMessages, onPressedChange,
        onReply, onOpen, onSelect, onTogglePlayback, vm, composer, updateChangedFlags(changed or 1),
        updateChangedFlags(changed1), defaults,
    )
}

@Suppress("UNUSED_PARAMETER")
private fun restartMessageMetadata(
    row: MessageRow,
    modifier: Modifier,
    onMedia: Boolean,
    changed: Int,
    defaults: Int,
    composer: Composer,
    force: Int,
) {
    // onMedia goes through unchanged. modifier is again subject to the defaults mask, so an
    // omitted modifier resolves to MessageMetadata's own default.
    MessageMetadata(row, modifier, onMedia, composer, updateChangedFlags(changed or 1), defaults)
}

@Suppress("UNUSED_PARAMETER", "LongParameterList")
private fun restartMessageReactionChips1(
    message: Message,
    room: Room,
    vm: TeldalioViewModel,
    modifier: Modifier,
    onMedia: Boolean,
    interactive: Boolean,
    changed: Int,
    defaults: Int,
    composer: Composer,
    force: Int,
) {
    // The call spans two lines but is one forward. The six arguments keep MessageReactionChips'
    // order, with modifier ahead of onMedia and interactive.
    MessageReactionChips(message, room, vm, modifier, onMedia, interactive, composer,
        updateChangedFlags(changed or 1), defaults)
}

@Suppress("UNUSED_PARAMETER", "LongParameterList")
private fun restartMessageReactionChips2(
    message: Message,
    room: Room,
    vm: TeldalioViewModel,
    modifier: Modifier,
    onMedia: Boolean,
    interactive: Boolean,
    changed: Int,
    defaults: Int,
    composer: Composer,
    force: Int,
) {
    // Copy of restartMessageReactionChips1. Keep both in step.
    MessageReactionChips(message, room, vm, modifier, onMedia, interactive, composer,
        updateChangedFlags(changed or 1), defaults)
}

@Suppress("UNUSED_PARAMETER", "LongParameterList")
private fun restartMessageReplyCard(
    snapshot: Reply,
    room: Room,
    own: Boolean,
    vm: TeldalioViewModel,
    onReply: (String) -> Unit,
    original: Message,
    changed: Int,
    composer: Composer,
    force: Int,
) {
    // onReply here takes a String, unlike the Message-taking callbacks given to MessageBubble. The
    // two kinds of callback cannot be swapped.
    MessageReplyCard(snapshot, room, own, vm, onReply, original, composer, updateChangedFlags(changed or 1))
}

@Suppress("UNUSED_PARAMETER")
private fun restartMiniPlayer(
    audio: AudioController,
    onOpen: () -> Unit,
    changed: Int,
    composer: Composer,
    force: Int,
) {
    // MiniPlayer takes no defaults word, so audio and onOpen are both always supplied.
    MiniPlayer(audio, onOpen, composer, updateChangedFlags(changed or 1))
}

@Suppress("UNUSED_PARAMETER", "LongParameterList")
private fun restartPhotoMessage(
    row: MessageRow, room: Room, outgoing: Boolean, displayCaption: Boolean,
    onPressedChange: (Message, Boolean) -> Unit, onOpen: (Message) -> Unit, onDownload: (Long) -> Unit,
    onCancel: (Long) -> Unit, vm: TeldalioViewModel, mediaCluster: Map<Long, Int>,
    downloadProgress: Map<Long, Float>, visibleIds: Set<Long>,
    changed: Int, changed1: Int, defaults: Int, composer: Composer, force: Int,
) {
    // Like MessageBubble, PhotoMessage needs two flag words. mediaCluster, downloadProgress and
    // visibleIds are passed as the same object references, so the restarted call sees whatever
    // they contain at that moment.
    PhotoMessage(
        row, room, outgoing, displayCaption, onPressedChange, onOpen, onDownload, onCancel, vm, mediaCluster,
        downloadProgress, visibleIds, composer, updateChangedFlags(changed or 1), updateChangedFlags(changed1),
        defaults,
    )
}

@Suppress("UNUSED_PARAMETER", "LongParameterList")
private fun restartStickyDateOverlay(
    scope: BoxScope,
    timeline: StickyDateTimeline,
    list: LazyListState,
    coordinates: StickyDateCoordinates,
    headerInset: Float,
    changed: Int,
    composer: Composer,
    force: Int,
) {
    // The BoxScope is passed as an ordinary first argument, so the overlay is recomposed inside
    // the same scope it was first placed in.
    StickyDateOverlay_3xixttE(scope, timeline, list, coordinates, headerInset, composer,
        updateChangedFlags(changed or 1))
}

@Suppress("UNUSED_PARAMETER")
private fun restartTranscription(
    room: Room,
    message: Message,
    vm: TeldalioViewModel,
    changed: Int,
    composer: Composer,
    force: Int,
) {
    // Transcription takes room, message and vm in that order, with a single flag word and no
    // defaults mask.
    Transcription(room, message, vm, composer, updateChangedFlags(changed or 1))
}

@Suppress("UNUSED_PARAMETER", "LongParameterList")
private fun restartVoicePlayer(
    file: MediaFile,
    room: Room,
    audio: AudioController,
    renew: () -> Unit,
    outgoing: Boolean,
    changed: Int,
    defaults: Int,
    composer: Composer,
    force: Int,
) {
    // The renew callback and outgoing are forwarded unchanged. A defaults mask follows the flags,
    // so VoicePlayer can again substitute defaults for any parameters that were left out.
    VoicePlayer(file, room, audio, renew, outgoing, composer, updateChangedFlags(changed or 1), defaults)
}

@Suppress("UNUSED_PARAMETER")
private fun restartWhatsAppHistoryNotice(
    status: WhatsAppHistoryState,
    onRetry: () -> Unit,
    changed: Int,
    composer: Composer,
    force: Int,
) {
    // The status and onRetry captured at the first call are the ones reused. A newer status
    // reaches the notice only through a fresh call from its parent.
    WhatsAppHistoryNotice(status, onRetry, composer, updateChangedFlags(changed or 1))
}
