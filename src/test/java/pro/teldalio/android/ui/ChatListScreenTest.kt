/*
 * Drives the chat list and archive screens under Robolectric with a real TeldalioViewModel that
 * talks to the StubServer, which is started once for the class. Each test calls chatList first,
 * which builds either ArchiveScreen or ChatListScreen from the route state. Tests therefore switch
 * screens by tapping or by writing route directly. Actions go through the UI: taps, long-press
 * room menus and text input. Before each check, await polls the view model's state and then lets
 * Compose settle.
 */
package pro.teldalio.android.ui

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pro.teldalio.android.TeldalioApplication
import pro.teldalio.android.showInActivity
import pro.teldalio.android.signedInViewModel
import pro.teldalio.android.data.Room
import pro.teldalio.android.data.TeldalioViewModel
import pro.teldalio.android.data.isMutedAt
import pro.teldalio.android.data.local
import pro.teldalio.stubs.StubServer

/** The chat list, archive, room menu and sheets with the real view model against stubs/server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1400dp")
class ChatListScreenTest {
    /**
     * The empty rule has no activity of its own; showInActivity supplies one, and the scenario it
     * returns is closed after the test.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * Application context, used to build a second, independent view model in the mark-all-read
     * test.
     */
    private val app = ApplicationProvider.getApplicationContext<TeldalioApplication>()
    /**
     * Read inside the composition, so a write from the test or from a screen callback recomposes
     * into the other screen.
     */
    private val route = mutableStateOf("chats")
    /**
     * Stays null until chatList runs, so close has nothing to close in a test that never shows the
     * screen.
     */
    private var scenario: ActivityScenario<ComponentActivity>? = null
    /**
     * Assigned by chatList; every helper that reads state needs chatList to have run first.
     */
    private lateinit var vm: TeldalioViewModel

    @After
    fun close() {
        // Ends the activity after each test so the next test composes a fresh screen.
        scenario?.close()
    }

    /**
     * Polls done through the shared helper, then waits for Compose to go idle so the assertions
     * that follow see the recomposed tree, not the frame before the state change.
     */
    private fun await(what: String, done: () -> Boolean) {
        pro.teldalio.android.await(what, done)
        compose.waitForIdle()
    }

    /** Signs in and shows the chat list, with the archive routes as the app joins them. */
    private fun chatList() {
        // Each call gets a new view model; the composition below reads its state through
        // collectAsState, so state changes recompose the screen.
        vm = signedInViewModel()
        scenario = showInActivity {
            val s by vm.state.collectAsState()
            TeldalioTheme(mode = s.settings.theme) {
                // Both "archive" and "blacklist" show ArchiveScreen with the route as its mode.
                // Its first callback returns to "chats" and its second switches to "blacklist".
                // ChatListScreen's second callback opens "archive".
                when (route.value) {
                    "archive", "blacklist" -> ArchiveScreen(route.value, vm, { route.value = "chats" }) { route.value = "blacklist" }
                    else -> ChatListScreen(s, vm, {}, { route.value = "archive" }) {}
                }
            }
        }
        // The screen loads the tags as it starts.
        await("the tags") { vm.state.value.tags.isNotEmpty() }
    }

    /**
     * Matches by name prefix and throws if no room has one, which fails the test at once.
     */
    private fun room(name: String): Room = vm.state.value.rooms.first { it.name.startsWith(name) }

    /**
     * Substring match over the merged tree, true when at least one node contains name; "Дмитрий"
     * would also match a longer text that includes it.
     */
    private fun shown(name: String) = compose.onAllNodesWithText(name, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Long-press opens the room's menu, and the item is then tapped by its exact text;
     * onNodeWithText fails if name matches more than one node.
     */
    private fun menu(name: String, item: String) {
        compose.onNodeWithText(name, substring = true).performTouchInput { longClick() }
        compose.onNodeWithText(item).performClick()
    }

    @Test
    fun theListShowsTheSeededChatsWithUnreadCountsAndSearchNarrowsIt() {
        chatList()
        // The badge's text lives in the unmerged tree, hence useUnmergedTree; the seeded data
        // gives this chat 2 unread.
        compose.onNodeWithTag("chatList.unread.${room("Анна Ковалёва").key}", useUnmergedTree = true).assertTextEquals("2")
        assertTrue(shown("Дмитрий") && shown("Мария К."))

        compose.onNodeWithTag("chatList.search.open").performClick()
        compose.onNodeWithTag("chatList.search.field").performTextInput("Дмит")
        // Search results arrive asynchronously in searchRooms, so the test waits for exactly one
        // result before checking what the screen hides.
        await("the search") { vm.state.value.searchRooms?.map { it.name } == listOf("Дмитрий") }
        assertTrue(shown("Дмитрий") && !shown("Анна Ковалёва"))
        compose.onNodeWithTag("chatList.search.close").performClick()
        assertTrue(shown("Анна Ковалёва"))
    }

    @Test
    fun aTagFilterAndTheArchiveAndBlacklistShowTheirChats() {
        chatList()
        compose.onNodeWithTag("chatList.action.Фильтр").performClick()
        compose.onNodeWithTag("chatList.filterTag.tag-vip").performClick()
        // With the tag selected, rooms in state holds only the tagged chat.
        await("the tagged chats") { vm.state.value.rooms.map { it.name } == listOf("Анна Ковалёва") }
        assertTrue(shown("Анна Ковалёва") && !shown("Дмитрий"))
        // Tapping the same tag again clears the filter and brings the other chats back.
        compose.onNodeWithTag("chatList.filterTag.tag-vip").performClick()
        await("every chat") { vm.state.value.rooms.any { it.name == "Дмитрий" } }

        // The archive shows archived chats only: neither active nor blacklisted ones.
        compose.onNodeWithTag("chatList.archive").performClick()
        await("the archive") { shown("Архивный диалог") }
        assertTrue(!shown("Анна Ковалёва") && !shown("Спам"))
        compose.onNodeWithText("Чёрный список").performClick()
        await("the blacklist") { shown("Спам") }
        assertTrue(!shown("Архивный диалог"))
    }

    @Test
    fun theRoomMenuPinsArchivesMutesAndMarksRead() {
        chatList()
        menu("Дмитрий", "Закрепить")
        await("pinned") { room("Дмитрий").pinned }
        menu("Дмитрий", "Открепить")
        await("unpinned") { !room("Дмитрий").pinned }

        menu("Дмитрий", "Отключить уведомления")
        // Muting asks for a duration before it takes effect.
        compose.onNodeWithText("На 1 час").performClick()
        await("muted") { room("Дмитрий").isMutedAt() }
        menu("Дмитрий", "Включить уведомления")
        await("unmuted") { !room("Дмитрий").isMutedAt() }

        menu("Дмитрий", "В архив")
        await("archived") { !shown("Дмитрий") }
        compose.onNodeWithTag("chatList.archive").performClick()
        await("the archive") { shown("Дмитрий") }
        menu("Дмитрий", "Восстановить из архива")
        await("restored") { vm.state.value.rooms.any { it.name == "Дмитрий" } }

        // The archive screen is still shown after the restore, so the route is reset by hand.
        route.value = "chats"
        // Turns autoRead off through vm.local before the read and unread round trip; the counts
        // checked below rely on this setting.
        vm.local(vm.state.value.local.copy(autoRead = false))
        menu("Пётр Сидоров", "Прочитать")
        await("read") { room("Пётр Сидоров").unread == 0 }
        menu("Пётр Сидоров", "Пометить как новый")
        // Marking as new sets the count back to exactly 1.
        await("unread again") { room("Пётр Сидоров").unread == 1 }
    }

    @Test
    fun markingAllReadClearsEveryUnreadCountOnTheServer() {
        chatList()
        // Precondition: at least one unread chat, so that clearing them is observable.
        assertTrue(vm.state.value.rooms.any { it.unread > 0 })
        compose.onNodeWithTag("chatList.action.Фильтр").performClick()
        compose.onNodeWithTag("chatList.readAll").performClick()
        compose.onNodeWithTag("chatList.readAll.confirm").performClick()
        await("every chat read") { vm.state.value.rooms.none { it.unread > 0 } }
        // A new start reads the counts from the server.
        val again = TeldalioViewModel(app)
        // Waiting for both a non-empty list and busy false makes the check below read a finished
        // load, not a partial one.
        await("the list again") { again.state.value.rooms.isNotEmpty() && !again.state.value.busy }
        assertTrue(again.state.value.rooms.none { it.unread > 0 })
    }

    @Test
    fun aNewTagAndANewChatAppear() {
        chatList()
        compose.onNodeWithTag("chatList.action.Фильтр").performClick()
        compose.onNodeWithTag("chatList.manageTags").performClick()
        compose.onNodeWithTag("mobile.tags.add").performClick()
        compose.onNodeWithText("Название").performTextInput("Опт")
        // «Готово» can appear more than once in the tree; onLast takes the last match.
        compose.onAllNodesWithText("Готово").onLast().performClick()
        await("the new tag") { vm.state.value.tags.any { it.name == "Опт" } }

        compose.onNodeWithTag("chatList.action.Создать чат").performClick()
        compose.onNodeWithText("Телефон получателя").performTextInput("79995554433")
        compose.onNodeWithText("Имя чата").performTextInput("Новый клиент")
        compose.onNodeWithText("Создать").performClick()
        // Creating a chat also selects it, so the new name shows up in selected first.
        await("the new chat") { vm.state.value.selected?.name == "Новый клиент" }
        assertTrue(vm.state.value.rooms.any { it.name == "Новый клиент" })
    }

    @Test
    fun reorderingPinnedChatsIsSaved() {
        chatList()
        menu("Дмитрий", "Закрепить")
        await("pinned") { room("Дмитрий").pinned }
        // Even with Дмитрий pinned, the list starts with «Сергей Орлов», so the reorder below has
        // a row to move above.
        assertEquals("Сергей Орлов", vm.state.value.rooms.first().name)
        menu("Дмитрий", "Поменять порядок")
        // One step up puts Дмитрий above «Сергей Орлов», the order that the save is expected to
        // keep.
        compose.onNodeWithTag("chatList.order.up.${room("Дмитрий").key}").performClick()
        compose.onNodeWithTag("chatList.order.save").performClick()
        await("the saved order") { vm.state.value.rooms.take(2).map { it.name } == listOf("Дмитрий", "Сергей Орлов") }
        // The order editor closes once the order is saved.
        compose.onNodeWithTag("chatList.order.save").assertDoesNotExist()
        menu("Дмитрий", "Открепить")
        await("unpinned") { !room("Дмитрий").pinned }
    }

    companion object {
        /**
         * JUnit 4 requires a static BeforeClass method, which JvmStatic provides from the
         * companion object.
         */
        @JvmStatic
        @BeforeClass
        fun server() = StubServer.ensureStarted()
    }
}
