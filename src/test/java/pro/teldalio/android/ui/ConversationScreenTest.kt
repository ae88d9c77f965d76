/*
 * Covers the conversation screen inside MainActivity: history paging and date bands, the message
 * context menu, selection and forwarding, the media viewer and voice transcription, all against
 * the stub server. open signs in, taps the chat in the list and waits for its history. sent puts
 * text in the draft, sends it and waits until a single confirmed row remains. menu scrolls the
 * timeline to a row, long-presses it and taps an item. Results are checked in the view model
 * state, in the semantics tree, and often again in the history fetched through vm.api.
 */
package pro.teldalio.android.ui

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import pro.teldalio.android.AppRule
import pro.teldalio.android.AppStart
import pro.teldalio.android.release
import pro.teldalio.android.signIn
import pro.teldalio.android.viewModel
import org.robolectric.Shadows.shadowOf
import pro.teldalio.android.data.Message
import pro.teldalio.android.data.commitEdit
import androidx.compose.ui.semantics.getOrNull
import pro.teldalio.android.data.Room
import pro.teldalio.android.data.array
import pro.teldalio.android.data.str

/** The conversation screen, opened from MainActivity's chat list, against stubs/server. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = AppStart.SCREEN)
class ConversationScreenTest {
    @get:Rule val compose: AppRule = AppStart.appRule()
    /**
     * A getter, so each use reads the view model of the current activity.
     */
    private val vm get() = compose.activity.viewModel()

    @After fun release() = compose.release()

    private fun await(what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!done()) {
            // The timeout message carries the view model's current error, which points at a failed
            // request.
            check(System.currentTimeMillis() < deadline) { "timed out waiting: $what (${vm.state.value.error})" }
            shadowOf(Looper.getMainLooper()).idle()
            // Idles both the main looper and Compose, so state changes and recompositions land
            // before the next poll.
            compose.waitForIdle()
            Thread.sleep(20)
        }
    }

    /** Signs in and opens [name] from the chat list. */
    private fun open(name: String): Room {
        compose.signIn(AppStart.DEMO_EMAIL, AppStart.DEMO_PASSWORD)
        val room = vm.state.value.rooms.first { it.name == name }
        // Taps the row by its tag, which is built from the room key, so names shared by several
        // nodes don't matter.
        compose.onNodeWithTag("chatList.room.${room.key}").performClick()
        await("the history") { !vm.state.value.historyLoading && vm.state.value.messages.isNotEmpty() }
        return room
    }

    /**
     * Takes the last matching message in state and throws if none matches.
     */
    private fun message(match: (Message) -> Boolean) = vm.state.value.messages.last(match)

    /** Sends [text] as an own message and waits until the server confirmed it. */
    private fun sent(text: String): Message {
        // Goes through setDraft and send directly rather than the text field.
        vm.setDraft(text)
        vm.send()
        // The socket's echo may come before the send's answer: wait until the two rows are one.
        await("the confirmed message") { vm.state.value.messages.filter { it.text == text }.let { it.size == 1 && it[0].id.isNotEmpty() && !it[0].pending } }
        return message { it.text == text }
    }

    private fun menu(m: Message, item: String) {
        // Scrolls the timeline until the row is in the tree, so that the long-press has a node to
        // hit.
        compose.onNodeWithTag("timeline").performScrollToNode(hasTestTag("message.${m.rowId}"))
        compose.onNodeWithTag("message.${m.rowId}").performTouchInput { longClick() }
        await("the menu") { menuShown() }
        // The menu's items scroll on a small screen, as they would for the user.
        compose.onNodeWithText(item).performScrollTo().performClick()
    }

    /**
     * True while the message context menu is in the tree.
     */
    private fun menuShown() = compose.onAllNodes(hasTestTag("message.context")).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun historyShowsDateBandsAndLoadsOlderPages() {
        // Seeds the chat by posting 60 incoming messages to the stub server, so the chat has more
        // than a first page; close releases each response.
        val client = OkHttpClient()
        val profile = "prof-wz-sales"
        repeat(60) { n ->
            val body = """{"text":"Старое сообщение $n"}""".toRequestBody("application/json".toMediaType())
            client.newCall(Request.Builder().url("https://messenger-api.example/stubs/incoming?profile_id=$profile&chat_id=79261112233@c.us").post(body).build()).execute().close()
        }
        open("Старый клиент")
        // The chat opens at the first unread message, the oldest of the first page, so the older loader is in view.
        await("the older page") { vm.state.value.messages.any { it.text == "Спасибо, всё получил" } }
        // The 60 posted messages plus the older page come to 61 in state.
        assertEquals(61, vm.state.value.messages.size)
        compose.onNodeWithTag("timeline").performScrollToNode(hasTestTag("message.${message { it.text == "Спасибо, всё получил" }.rowId}"))
        // The older page is from another day: its band and today's stand above their first messages.
        val bands = SemanticsMatcher("a date band") { it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith("date.inline.") == true }
        assertEquals(2, compose.onAllNodes(bands).fetchSemanticsNodes().size)
    }

    @Test
    fun menuRepliesEditsReactsPinsAndDeletesOnTheServer() {
        val room = open("Мария К.")
        val first = sent("Первое из теста")
        menu(first, "Ответить")
        // «Ответить» sets the reply target to that message.
        assertEquals(first.id, vm.state.value.reply?.id)

        menu(first, "Изменить")
        // «Изменить» copies the message text into the draft for editing.
        assertEquals("Первое из теста", vm.state.value.draft)
        vm.setDraft("Первое, исправленное")
        vm.commitEdit()
        await("the edit") { message { it.id == first.id }.let { it.text == "Первое, исправленное" && it.edited } }

        menu(first, "🔥")
        // Reactions map an emoji to its reactors, and the own reaction shows as "me".
        await("the reaction") { "me" in message { it.id == first.id }.reactions["🔥"].orEmpty() }
        compose.onNodeWithTag("reaction.${first.rowId}.🔥").assertExists()

        menu(first, "Закрепить")
        await("the pin") { vm.state.value.pinnedMessages.any { it.id == first.id } }
        // The pinned banner opens the list of pinned messages; back returns to the timeline.
        compose.onNodeWithTag("chat.pinned.banner").performClick()
        compose.onNodeWithTag("chat.pinned.list").assertExists()
        compose.onNodeWithTag("chat.pinned.back").performClick()

        menu(first, "Удалить")
        // The dialog's «Удалить» is told apart from the menu item with the same text by its dialog
        // ancestor.
        compose.onNode(hasText("Удалить") and hasAnyAncestor(isDialog())).performClick()
        await("the deletion") { message { it.id == first.id }.deleted }
        // The deleted row shows the placeholder text inside its own row, found in the unmerged
        // tree.
        compose.onNode(hasText("Сообщение удалено") and hasAnyAncestor(hasTestTag("message.${first.rowId}")), useUnmergedTree = true).assertExists()
        val history = runBlocking { vm.api.history(room, 0) }.array("messages").map { it as JsonObject }
        // The server's record of the message must give a non-empty value from str for the keys
        // deleted and is_deleted.
        assertTrue(history.single { it.str("id") == first.id }.str("deleted", "is_deleted").isNotEmpty())
    }

    @Test
    fun selectionDeletesSeveralAndForwardingReachesTwoChats() {
        open("Мария К.")
        val one = sent("Выделенное один")
        val two = sent("Выделенное два")
        menu(one, "Выделить")
        // While selecting, a row is one tap target labelled with its preview.
        compose.onNode(hasContentDescription("Выделенное два")).performClick()
        // Both messages are selected: the one from the menu and the one just tapped.
        compose.onNodeWithTag("selection.count").assertTextEquals("Выбрано: 2")
        compose.onNodeWithTag("selection.forward").performClick()
        // The sheet's search runs in a composition effect: its pause and its answer wait for the test clock.
        fun pick(name: String) {
            val row = hasText(name) and hasAnyAncestor(hasTestTag("forward.targets"))
            await("the forward target $name") {
                // Moves the test clock by one frame on each poll, so the search effect and its
                // answer can finish.
                compose.mainClock.advanceTimeByFrame()
                compose.onAllNodes(row).fetchSemanticsNodes().isNotEmpty()
            }
            compose.onNode(row).performClick()
        }
        pick("Новости магазина")
        // The second chat is the last profile's, so the profile row must reach it on a phone's screen.
        compose.onNode(hasText("Почта офиса") and hasAnyAncestor(isDialog())).performScrollTo().performClick()
        pick("Пётр Сидоров <client@example.org>")
        // The send button counts the two chosen targets.
        compose.onNodeWithTag("forward.send").assertTextEquals("Переслать · 2").performClick()
        // The sheet closing marks the end of the forward.
        await("the forward") { compose.onAllNodes(hasTestTag("forward.send")).fetchSemanticsNodes().isEmpty() }
        for (name in listOf("Новости магазина", "Пётр Сидоров <client@example.org>")) {
            val history = runBlocking { vm.api.history(vm.state.value.rooms.first { it.name == name }, 0) }.array("messages")
            // Each target chat's server history holds both forwarded texts, read from content.
            assertEquals(setOf("Выделенное один", "Выделенное два"), history.map { (it as JsonObject).str("content") }.filter { it.startsWith("Выделенное") }.toSet())
        }

        // A second selection, started from the other message this time, deletes both through the
        // selection bar and its dialog.
        menu(two, "Выделить")
        compose.onNode(hasContentDescription("Выделенное один")).performClick()
        compose.onNodeWithTag("selection.count").assertTextEquals("Выбрано: 2")
        compose.onNodeWithTag("selection.delete").performClick()
        compose.onNode(hasText("Удалить") and hasAnyAncestor(isDialog())).performClick()
        await("both deleted") { message { it.id == one.id }.deleted && message { it.id == two.id }.deleted }
    }

    @Test
    fun mediaViewerRenewsAnExpiredPhotoAndAVoiceMessageIsTranscribed() {
        val room = open("Анна Ковалёва")
        val photo = message { it.files.any { f -> f.image } }
        // Rewrites the photo row's files with expires = 1 in the timeline, then publish pushes the
        // change into state, and the clock moves 2 seconds on.
        vm.timelines[room.key]!!.update(photo.rowId) { it.copy(files = it.files.map { f -> f.copy(expires = 1) }) }
        vm.publish()
        compose.mainClock.advanceTimeBy(2_000)
        compose.onNodeWithTag("timeline").performScrollToNode(hasTestTag("message.${photo.rowId}"))
        // A semantics click: the pinned banner floats over the top of the timeline, where the preview may lie.
        compose.onNode(hasTestTag("message.mediaPreview") and hasAnyAncestor(hasTestTag("message.${photo.rowId}")))
            .performSemanticsAction(SemanticsActions.OnClick)
        await("the viewer") { compose.onAllNodes(hasTestTag("media.viewer.photo")).fetchSemanticsNodes().isNotEmpty() }
        // After the viewer opens, none of the row's files is expired any more.
        assertTrue(message { it.rowId == photo.rowId }.files.none { it.expired() })
        compose.onNodeWithTag("media.viewer.close").performClick()

        val voice = message { it.files.any { f -> f.audio } }
        compose.onNodeWithTag("timeline").performScrollToNode(hasTestTag("message.${voice.rowId}"))
        // «расшифровать» requests the transcription; the semantics click avoids overlap, as with
        // the preview above.
        compose.onNodeWithText("расшифровать").performSemanticsAction(SemanticsActions.OnClick)
        await("the transcription") { compose.onAllNodes(hasText("Запись «voice.wav»", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("скрыть").performSemanticsAction(SemanticsActions.OnClick)
        // «скрыть» takes the transcription text off the screen.
        compose.onNodeWithText("Запись «voice.wav»", substring = true).assertDoesNotExist()
    }
}
