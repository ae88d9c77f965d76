/*
 * Renders a modal bottom sheet where the user writes and publishes a story for one profile. Its
 * fields, hints and validation change with the profile's channel: MAX, Telegram, or any other
 * channel. Draft inputs live in saveable local state keyed by the profile uuid, while progress,
 * outcome and errors come from the publisher's shared state map under that uuid. Submitting passes
 * a StoryDraft to publisher.publish. After that the form is hidden, and the sheet shows the
 * result, a check action for queued or unconfirmed tasks, and reset actions that clear the
 * publisher's entry.
 */
package pro.teldalio.android.stories

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.saveable.rememberSaveable
import pro.teldalio.android.data.Channel
import pro.teldalio.android.data.Profile
import pro.teldalio.android.ui.LocalPalette
import pro.teldalio.android.ui.PlatformIcon
import pro.teldalio.android.ui.accent
import pro.teldalio.android.ui.neutralTextButtonColors

/**
 * ModalBottomSheet and rememberModalBottomSheetState are experimental Material 3 APIs, which is
 * why the opt-in is needed. The caller owns visibility: close runs both on swipe or outside-tap
 * dismissal and from the close button.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StoryPublishSheet(
    profile: Profile,
    publisher: StoriesPublisher,
    close: () -> Unit,
) {
    val palette = LocalPalette.current
    // Collecting the publisher's map makes the sheet recompose whenever any profile's publish
    // state changes, not only this profile's.
    val all by publisher.states.collectAsState()
    // If the map has no entry for this profile, for example before the first publish or after
    // publisher.clear, a default State is used, so the form shows with nothing in progress.
    val state = all[profile.uuid] ?: StoriesPublisher.State()
    // Keying every draft field on profile.uuid keeps input across configuration changes but starts
    // a fresh draft when the sheet is shown for another profile.
    var url by rememberSaveable(profile.uuid) { mutableStateOf("") }
    var caption by rememberSaveable(profile.uuid) { mutableStateOf("") }
    // Audience codes follow the chips below: 2 is "my contacts" and is the default, 1 is
    // "everyone".
    var audienceType by rememberSaveable(profile.uuid) { mutableIntStateOf(2) }
    var maxVideo by rememberSaveable(profile.uuid) { mutableStateOf(false) }
    var videoDuration by rememberSaveable(profile.uuid) { mutableStateOf("") }
    val isTelegram = profile.channel == Channel.TG
    val isMax = profile.channel == Channel.MAX
    // A blank or non-numeric duration becomes 0. The duration field keeps at most 9 digits, so the
    // largest value, 999999999, still fits in an Int and toIntOrNull does not fall back to 0 for
    // overflow.
    val duration = videoDuration.toIntOrNull() ?: 0
    // Whether the current MAX draft is treated as a video story
    val video = StoryDraft(url, maxVideo = maxVideo).isMaxVideo()
    // The spinner covers both publishing and checking. The inputs and chips below look only at
    // state.busy, so they stay enabled while a check runs.
    val busy = state.busy || state.checking
    // The full draft is built at click time from the current field values. caption, audienceType
    // and duration are always passed, even on channels where their fields are hidden.
    val submit = {
        publisher.publish(
            profile,
            StoryDraft(url, caption, audienceType, maxVideo, duration),
        )
    }
    // Clears the publisher's entry for this profile so the form reappears, and empties the url and
    // caption. Audience, video flag and duration are kept for the next story.
    val reset = {
        publisher.clear(profile)
        url = ""
        caption = ""
    }

    // skipPartiallyExpanded opens the sheet fully, so the input fields are visible without
    // dragging.
    ModalBottomSheet(
        onDismissRequest = close,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = palette.card,
    ) {
        // imePadding comes before verticalScroll so the soft keyboard shrinks the scrollable area
        // and focused fields can be scrolled above it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp)
                .padding(bottom = 28.dp)
                .testTag("stories.publish"),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(
                "Моя история",
                color = palette.text,
                fontSize = 22.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                PlatformIcon(channel = profile.channel, size = 24.dp)
                Text(profile.name.ifBlank { profile.channel.label }, color = palette.text)
            }

            // The whole form shows only before a result exists and while the outcome is not
            // ambiguous. Once publish reports anything, only the status and actions below remain.
            if (state.result == null && !state.ambiguous) {
                if (isMax) {
                    Text(
                        "Аудитория MAX",
                        color = palette.text,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        FilterChip(
                            selected = audienceType == 2,
                            onClick = { audienceType = 2 },
                            label = { Text("Мои контакты") },
                            enabled = !state.busy,
                        )
                        FilterChip(
                            selected = audienceType == 1,
                            onClick = { audienceType = 1 },
                            label = { Text("Все") },
                            enabled = !state.busy,
                        )
                    }
                    Text(
                        if (audienceType == 1) {
                            "Эта история будет публичной для всех пользователей MAX."
                        } else {
                            "Эту историю увидят ваши контакты MAX."
                        },
                        color = palette.secondary,
                        fontSize = 14.sp,
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Chip selection follows the derived video value rather than maxVideo
                        // itself, so the highlighted chip is whatever the draft check decides for
                        // the current url and flag.
                        FilterChip(
                            selected = !video,
                            onClick = { maxVideo = false },
                            label = { Text("Фото") },
                            enabled = !state.busy,
                        )
                        FilterChip(
                            selected = video,
                            onClick = { maxVideo = true },
                            label = { Text("Видео") },
                            enabled = !state.busy,
                        )
                    }
                } else {
                    // Any channel other than Telegram gets the WhatsApp wording here and in the
                    // hints below.
                    Text(
                        when (profile.channel) {
                            Channel.TG -> "Все пользователи Telegram"
                            else -> "Аудитория статусов WhatsApp"
                        },
                        color = palette.text,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                if (!isMax) {
                    Text(
                        when (profile.channel) {
                            Channel.TG -> "Эта история будет публичной. Изменить аудиторию в Teldalio пока нельзя."
                            else -> "Историю увидят пользователи, которым доступны ваши статусы в настройках WhatsApp."
                        },
                        color = palette.secondary,
                        fontSize = 14.sp,
                    )
                }
                // The hint order checks MAX first, then Telegram, then everything else, matching
                // the submit validation further down.
                Text(
                    when {
                        isMax -> {
                            "Добавьте публичную ссылку на фото или видео. История будет доступна 24 часа. Текст и подписи MAX не поддерживает."
                        }
                        isTelegram -> {
                            "Добавьте публичную ссылку на фото JPEG или PNG."
                        }
                        else -> {
                            "Добавьте текст или публичную ссылку на JPEG, PNG или MP4. Размер файла — до 64 МБ."
                        }
                    },
                    color = palette.secondary,
                    fontSize = 14.sp,
                )
                // One field serves as link or text. Uri keyboard type is used even on channels
                // that accept plain text.
                OutlinedTextField(
                    value = url,
                    onValueChange = { url = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("stories.url"),
                    enabled = !state.busy,
                    label = {
                        Text(if (isTelegram) "Ссылка на фото" else "Текст или ссылка")
                    },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                    singleLine = true,
                )
                // Duration is asked for only when a MAX draft counts as video. Publishing a MAX
                // video stays disabled until a positive number is entered here.
                if (isMax && video) {
                    OutlinedTextField(
                        value = videoDuration,
                        onValueChange = {
                            videoDuration = it.filter(Char::isDigit).take(9)
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("stories.duration"),
                        enabled = !state.busy,
                        label = { Text("Длительность, секунд") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                    )
                }
                // MAX gets no caption field, which matches its hint that text and captions are not
                // supported there.
                if (!isMax) {
                    OutlinedTextField(
                        value = caption,
                        onValueChange = { caption = it },
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("stories.caption"),
                        enabled = !state.busy,
                        label = {
                            Text(
                                if (isTelegram) {
                                    "Подпись или текстовый оверлей"
                                } else {
                                    "Подпись"
                                },
                            )
                        },
                        maxLines = 6,
                        minLines = 2,
                    )
                }
                Text(
                    "Выбрать файл из галереи пока нельзя",
                    color = palette.secondary,
                    fontSize = 12.sp,
                )
            }

            // The outcome is shown even while a check runs, so a queued or unknown message stays
            // visible during the spinner.
            when (val result = state.result) {
                is StoryPublishResult.Published -> Text(
                    "История опубликована",
                    color = palette.accent,
                    modifier = Modifier.testTag("stories.published"),
                )
                is StoryPublishResult.Queued -> Text(
                    "История принята в очередь. Публикация ещё не подтверждена.",
                    color = palette.secondary,
                    modifier = Modifier.testTag("stories.queued"),
                )
                is StoryPublishResult.Unknown -> Text(
                    "Задача пока недоступна. Публикация не подтверждена. Проверьте мессенджер перед повторной отправкой.",
                    color = palette.secondary,
                )
                is StoryPublishResult.Failed -> Text(
                    result.message,
                    color = MaterialTheme.colorScheme.error,
                )
                null -> Unit
            }
            // state.error is shown separately from any result, so an error can appear next to a
            // result message or on its own with the form still visible.
            state.error?.let {
                Text(
                    it,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.testTag("stories.error"),
                )
            }
            if (busy) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = palette.accent,
                        strokeWidth = 2.dp,
                    )
                    // A publish in progress takes priority in the label. "Checking" is shown only
                    // when checking is set without busy.
                    Text(
                        if (state.busy) {
                            "Публикуем…"
                        } else {
                            "Проверяем публикацию…"
                        },
                        color = palette.secondary,
                    )
                }
            }
            // The extra MAX note tells the user the sheet can be hidden while the publish is slow.
            // Progress is read from the publisher on the next open of the same profile.
            if (isMax && state.busy) {
                Text(
                    "MAX может обрабатывать историю несколько минут. Можно скрыть окно.",
                    color = palette.secondary,
                    fontSize = 12.sp,
                )
            }
            val queued = state.result as? StoryPublishResult.Queued
            val unknown = state.result as? StoryPublishResult.Unknown
            // Reset for queued or unknown outcomes appears above the action row and only when
            // nothing is running, so it cannot clear state in the middle of a check.
            if ((queued != null || unknown != null) && !busy) {
                TextButton(
                    onClick = reset,
                    colors = neutralTextButtonColors(),
                ) {
                    Text("Сбросить")
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                // While publishing, the label changes to "hide". It still only calls close, and
                // the progress remains in the publisher's state.
                TextButton(
                    onClick = close,
                    colors = neutralTextButtonColors(),
                ) { Text(if (state.busy) "Скрыть" else "Закрыть") }
                // The action row picks exactly one button, checked in order: submit, check, done,
                // reset. If an ambiguous state also carries a queued or unknown result, the check
                // button wins.
                if (state.result == null && !state.ambiguous) {
                    Button(
                        onClick = submit,
                        modifier = Modifier.testTag("stories.submit"),
                        enabled =
                            !state.busy &&
                                if (isMax) {
                                    // MAX needs a url, and a positive duration when the draft is
                                    // video. For example, a video url with an empty duration gives
                                    // 0, so the button stays disabled.
                                    url.isNotBlank() && (!video || duration > 0)
                                } else if (isTelegram) {
                                    url.isNotBlank()
                                } else {
                                    // Other channels accept text alone, so a caption with an empty
                                    // link field is enough to enable publishing.
                                    url.isNotBlank() || caption.isNotBlank()
                                },
                    ) {
                        Text(
                            if (isMax) {
                                // The button text repeats the chosen MAX audience, so code 1 reads
                                // "publish to everyone" and any other code reads "publish to
                                // contacts".
                                if (audienceType == 1) {
                                    "Опубликовать всем"
                                } else {
                                    "Опубликовать контактам"
                                }
                            } else if (isTelegram) {
                                "Опубликовать"
                            } else {
                                "Опубликовать в контакты"
                            },
                        )
                    }
                } else if (queued != null || unknown != null) {
                    // The !! is reached only when queued is null. The branch condition then
                    // guarantees that unknown holds the task id.
                    TextButton(
                        onClick = {
                            publisher.check(profile, queued?.taskId ?: unknown!!.taskId)
                        },
                        modifier = Modifier.testTag("stories.check"),
                        enabled = !busy,
                        colors = neutralTextButtonColors(),
                    ) {
                        Text("Проверить")
                    }
                } else if (state.ambiguous) {
                    // For an ambiguous outcome, "done" clears only the publisher's entry. Unlike
                    // reset, it leaves the url and caption in the reopened form.
                    TextButton(
                        onClick = { publisher.clear(profile) },
                        colors = neutralTextButtonColors(),
                    ) {
                        Text("Готово")
                    }
                } else if (state.result is StoryPublishResult.Published ||
                    state.result is StoryPublishResult.Failed
                ) {
                    // Published and failed outcomes are final here, so the only action is a reset
                    // that reopens an empty form.
                    TextButton(
                        onClick = reset,
                        colors = neutralTextButtonColors(),
                    ) {
                        Text("Сбросить")
                    }
                }
            }
        }
    }
}
