/*
 * Exercises the composer of an open chat inside MainActivity, with the real view model talking to
 * the stub server. openChat runs before each test: it signs in with the demo account, opens
 * «Сергей Орлов» and waits for its history, so every test starts inside that chat. Tests drive
 * either the UI (text input, the attachment menu, the template sheet, the emoji picker) or view
 * model functions directly. Results are then polled through await and confirmed, which idle the
 * Robolectric main looper between checks. Several tests check a second time against the history
 * fetched straight from TeldalioApi with the session token.
 */
package pro.teldalio.android.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import pro.teldalio.android.AppRule
import pro.teldalio.android.AppStart
import pro.teldalio.android.data.Channel
import pro.teldalio.android.data.Message
import pro.teldalio.android.data.PendingFile
import pro.teldalio.android.data.Room
import pro.teldalio.android.data.TeldalioApi
import pro.teldalio.android.data.TeldalioViewModel
import pro.teldalio.android.data.attachImportedMedia
import pro.teldalio.android.data.mediaOwnerKey
import pro.teldalio.android.data.saveLocation
import pro.teldalio.android.data.sendVideoNote
import pro.teldalio.android.data.shareContact
import pro.teldalio.android.release
import pro.teldalio.android.screenText
import pro.teldalio.android.signIn
import pro.teldalio.android.viewModel

/** The real Composer in MainActivity's open chat, with the real view model against stubs/server. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = AppStart.SCREEN)
class ComposerTest {
    /**
     * Rule from AppStart that starts the app; release frees it after each test.
     */
    @get:Rule val compose: AppRule = AppStart.appRule()

    /**
     * Used for the content resolver, the files directory and the composer's shared preferences.
     */
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Both set in openChat before each test.
     */
    private lateinit var vm: TeldalioViewModel
    private lateinit var room: Room

    @Before
    fun openChat() {
        compose.signIn(AppStart.DEMO_EMAIL, AppStart.DEMO_PASSWORD)
        vm = compose.activity.viewModel()
        // The chat that most tests send into; first throws if the seeded list lacks it.
        room = vm.state.value.rooms.first { it.name == "Сергей Орлов" }
        compose.onNodeWithText(room.name).performClick()
        // Waits for the history to finish loading, so later message checks don't race the initial
        // load.
        await { !vm.state.value.historyLoading }
    }

    @After fun release() = compose.release()

    private fun await(done: () -> Boolean) {
        // Gives up after 20 seconds with an IllegalStateException from check.
        val deadline = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            // Runs the work posted to the main looper before the next poll; the short sleep lets
            // background requests progress.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** A text that the screen shows, not one in a text field. */
    private fun shown(text: String) = compose.onAllNodes(hasText(text) and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty()

    /**
     * A message counts as delivered once it is own, not pending, has an empty failure and has a
     * non-empty id. match picks which delivered message is awaited.
     */
    private fun confirmed(match: (Message) -> Boolean) = await {
        vm.state.value.messages.any { it.own && !it.pending && it.failure.isEmpty() && it.id.isNotEmpty() && match(it) }
    }

    @Test
    fun typedTextIsSentAndItsDraftCleared() {
        compose.onNodeWithTag("chat.composer").performTextInput("Добрый день из теста")
        // Waits until the typed text has reached the view model's draft, so that send picks it up.
        compose.waitUntil(5_000) { vm.state.value.draft == "Добрый день из теста" }
        compose.onNodeWithContentDescription("Отправить").performClick()
        confirmed { it.text == "Добрый день из теста" }
        // A successful send leaves the draft empty.
        assertEquals("", vm.state.value.draft)
    }

    @Test
    fun aPickedFileWithoutATypeIsSentAndOneOverTheEmailLimitIsRefused() {
        // A file from another app's provider that gives neither a type nor a name, picked through «Файл».
        fun pick(name: String, size: Int) {
            // The resolver is given only a byte stream for this uri, so the app sees no MIME type
            // and no display name. The bytes count up and wrap from toByte.
            val uri = Uri.parse("content://com.example.files/$name")
            shadowOf(context.contentResolver).registerInputStreamSupplier(uri) { ByteArray(size) { it.toByte() }.inputStream() }
            // The camera button opens the attachment menu; «Файл» starts a picker for result,
            // which the test answers with the uri as if the user had chosen it.
            compose.onNodeWithContentDescription("Камера").performClick()
            compose.onNodeWithText("Файл").performClick()
            val picker = shadowOf(compose.activity).nextStartedActivityForResult.intent
            shadowOf(compose.activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(uri))
            // Either outcome ends the wait: the file was attached, or an error was raised.
            await { vm.state.value.attachments.isNotEmpty() || vm.state.value.error != null }
        }
        val email = vm.state.value.rooms.first { it.channel == Channel.EMAIL }
        // Switches to an email chat, where the 10 MB limit in the message below applies.
        vm.open(email)
        // 10_500_000 bytes is over 10 MB whether that is counted as 10_000_000 or 10_485_760
        // bytes.
        pick("big", 10_500_000)
        assertTrue("Файл превышает 10 МБ" in compose.screenText())
        assertTrue(vm.state.value.attachments.isEmpty())
        // Dismisses the error dialog before the second pick.
        compose.onNodeWithText("OK").performClick()
        pick("report", 2048)
        compose.onNodeWithTag("composer.pending.file").assertExists()
        compose.onNodeWithContentDescription("Отправить").performClick()
        // A file with no name is sent under the label «Файл».
        confirmed { it.files.any { f -> f.name == "Файл" } }
        val history = runBlocking { TeldalioApi("https://messenger-api.example", vm.session!!.token).history(email, 0) }
        // The server-side history records application/octet-stream as the type of the untyped
        // file.
        assertTrue(history.toString().contains("application/octet-stream"))
    }

    @Test
    fun recordedVoiceAndVideoNoteFilesAreSent() {
        // Writes a 4096-byte file under filesDir/outbox, creating the folder on first use, and
        // attaches it as imported media for the open room.
        val voice = File(context.filesDir, "outbox/voice.ogg").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(4096) { 1 }) }
        vm.attachImportedMedia(room.key, vm.mediaOwnerKey(), listOf(PendingFile(voice.path, voice.name, "audio/ogg", voice.length())))
        vm.send()
        confirmed { it.files.any { f -> f.audio } }
        val note = File(context.filesDir, "outbox/note.mp4").apply { writeBytes(ByteArray(4096) { 2 }) }
        // A video note is sent at once by sendVideoNote, with no send call.
        vm.sendVideoNote(room.key, PendingFile(note.path, note.name, "video/mp4", note.length()), vm.mediaOwnerKey())
        confirmed { it.files.any { f -> f.videoNote } }
    }

    @Test
    fun photosGoAsAnAlbumWithUploadProgressAndAFailingFileLeavesTheOthersSent() {
        // Writes a file of the given size and wraps it as a JPEG PendingFile with its path, name
        // and length.
        fun picture(name: String, size: Int) = File(context.filesDir, "outbox/$name")
            .apply { parentFile!!.mkdirs(); writeBytes(ByteArray(size) { it.toByte() }) }
            .let { PendingFile(it.path, it.name, "image/jpeg", it.length()) }
        // The list is synchronized because the collector adds to it while the test thread reads
        // it.
        val progress = Collections.synchronizedList(mutableListOf<Float>())
        // Dispatchers.Unconfined runs the collector in the emitting thread, so every state
        // emission, including intermediate progress values, gets recorded.
        val watch = CoroutineScope(Dispatchers.Unconfined).launch { vm.state.collect { progress += it.uploadProgress.values } }
        vm.attachImportedMedia(room.key, vm.mediaOwnerKey(), listOf(picture("a.jpg", 1_500_000), picture("b.jpg", 1_500_000)))
        vm.send()
        // The album is the own, non-pending messages with a groupId: their files must be exactly
        // a.jpg then b.jpg, and they must share a single groupId.
        await {
            val album = vm.state.value.messages.filter { it.own && !it.pending && it.groupId.isNotEmpty() }
            album.flatMap { it.files }.map { it.name } == listOf("a.jpg", "b.jpg") && album.map { it.groupId }.distinct().size == 1
        }
        watch.cancel()
        // At least one published fraction lay strictly between 0 and 1.
        assertTrue(progress.any { it > 0f && it < 1f })
        // Progress entries are gone once the uploads finish.
        assertTrue(vm.state.value.uploadProgress.isEmpty())
        // A 2048-byte picture and a 0-byte one: only c.jpg is confirmed, while empty.jpg ends as a
        // separate failed, non-pending message.
        vm.attachImportedMedia(room.key, vm.mediaOwnerKey(), listOf(picture("c.jpg", 2048), picture("empty.jpg", 0)))
        vm.send()
        confirmed { it.files.map { f -> f.name } == listOf("c.jpg") }
        await { vm.state.value.messages.any { it.failure.isNotEmpty() && !it.pending && it.files.map { f -> f.name } == listOf("empty.jpg") } }
    }

    @Test
    fun templatesFromTheSheetAreListedCreatedEditedDeletedAndSentWithTheContactsName() {
        val dmitry = vm.state.value.rooms.first { it.name == "Дмитрий" }
        // Leaves the chat and opens Дмитрий through the list, whose name the template's
        // placeholder is filled with.
        compose.onNodeWithContentDescription("Назад").performClick()
        compose.onNodeWithText("Дмитрий").performClick()
        compose.waitForIdle()
        compose.onNodeWithContentDescription("Шаблоны").performClick()
        val hello = "Здравствуйте, {{contact_name}}! Чем можем помочь?"
        // The seeded template lists its placeholder unfilled.
        compose.waitUntil(5_000) { shown(hello) }
        assertTrue(shown("Ваш заказ передан в доставку."))
        // A new template: «Сохранить» stays disabled while its text is blank.
        compose.onNodeWithContentDescription("Добавить шаблон").performClick()
        // Save is disabled while the text is blank.
        compose.onNodeWithText("Сохранить").assertIsNotEnabled()
        compose.onNode(hasSetTextAction() and hasText("Текст")).performTextInput("Спасибо, ")
        // Tapping the placeholder chip appends {{contact_name}} to the typed text.
        compose.onNodeWithText("{{contact_name}}").performClick()
        compose.onNodeWithText("Сохранить").performClick()
        compose.waitUntil(5_000) { shown("Спасибо, {{contact_name}}") }
        // Its row's menu edits it, then deletes it.
        fun menu(text: String, item: String) {
            // Finds the clickable child inside the clickable row that holds text, that is, the
            // row's own menu button, in the unmerged tree.
            compose.onNode(hasClickAction() and hasParent(hasClickAction() and hasAnyDescendant(hasText(text))), useUnmergedTree = true).performClick()
            compose.onNodeWithText(item).performClick()
        }
        menu("Спасибо, {{contact_name}}", "Редактировать шаблон")
        compose.onNode(hasSetTextAction() and hasText("Спасибо, {{contact_name}}")).performTextReplacement("Спасибо за заказ, {{contact_name}}")
        compose.onNodeWithText("Сохранить").performClick()
        compose.waitUntil(5_000) { shown("Спасибо за заказ, {{contact_name}}") }
        menu("Спасибо за заказ, {{contact_name}}", "Удалить шаблон")
        // Confirms the deletion in the dialog that follows.
        compose.onNodeWithText("Удалить").performClick()
        compose.waitUntil(5_000) { shown(hello) && !shown("Спасибо за заказ, {{contact_name}}") }
        // Tapping a template sends it with the contact's name filled in.
        compose.onNodeWithText(hello).performClick()
        // Sending the template replaces {{contact_name}} with the chat's name.
        confirmed { it.text == "Здравствуйте, Дмитрий! Чем можем помочь?" }
        val history = runBlocking { TeldalioApi("https://messenger-api.example", vm.session!!.token).history(dmitry, 0) }
        assertTrue(history.toString().contains("Здравствуйте, Дмитрий! Чем можем помочь?"))
    }

    @Test
    fun locationAndContactAreShared() {
        runBlocking {
            // Calls the view model directly with state holders for the coordinates, the address
            // and the rest.
            vm.saveLocation(room, {}, mutableStateOf(false), mutableStateOf(59.93), mutableStateOf(30.31), mutableStateOf("Невский проспект"), mutableStateOf(null))
            vm.shareContact(room, "Иван Петров", "79001234567")
        }
        // Reopens the room so that the shared location and contact appear among its messages.
        vm.open(room)
        confirmed { it.latitude == 59.93 }
        confirmed { it.contactPhone == "79001234567" }
    }

    @Test
    fun emojiFromThePickerLandsInTheDraftAndInRecents() {
        compose.onNodeWithTag("chat.composer.emoji").performClick()
        // The picker shows its grid after opening, so the test waits for the emoji before tapping
        // it.
        compose.waitUntil(5_000) { compose.onAllNodes(androidx.compose.ui.test.hasText("😂")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("😂").performClick()
        compose.waitUntil(5_000) { vm.state.value.draft == "😂" }
        // Recent emojis are stored in the «teldalio.composer» preferences under «recent_emojis».
        val recents = context.getSharedPreferences("teldalio.composer", Context.MODE_PRIVATE).getString("recent_emojis", "")
        assertTrue(recents!!.contains("😂"))
    }
}
