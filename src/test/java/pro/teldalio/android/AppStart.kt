package pro.teldalio.android

import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.lifecycle.ViewModelProvider
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.rules.ActivityScenarioRule
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import androidx.work.impl.WorkManagerImpl
import com.google.firebase.provider.FirebaseInitProvider
import java.io.File
import java.io.FileOutputStream
import kotlin.coroutines.ContinuationInterceptor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestCoroutineScheduler
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import pro.teldalio.android.data.TeldalioViewModel
import pro.teldalio.stubs.StubServer

typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/**
 * The start: stubs/server, then MainActivity from the launcher intent, under Robolectric. Run by the README's
 * start command (not a test: its name keeps it out of the normal test run). -Dstart.email and -Dstart.password
 * sign in; -Dstart.share (a text, or a file's path) hands ShareEntryActivity a SEND intent.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppStart.SCREEN)
class AppStart {
    @get:Rule val rule: AppRule = appRule()

    @Test
    fun start() {
        rule.waitForIdle()
        val email = System.getProperty("start.email").orEmpty()
        if (email.isNotEmpty()) rule.signIn(email, System.getProperty("start.password").orEmpty())
        System.getProperty("start.share")?.takeIf { it.isNotEmpty() }?.let { rule.share(sendIntent(it)) }
        rule.waitForIdle()
        println("--- Teldalio: the screen shows ---")
        rule.screenText().forEach(::println)
        val png = File("target/start-screen.png")
        rule.screenshot(png)
        println("--- screenshot: ${png.absolutePath}")
    }

    @After fun release() = rule.release()

    companion object {
        /** A phone's screen, so the whole sign-in form fits without scrolling. */
        const val SCREEN = "w411dp-h891dp"
        const val DEMO_EMAIL = "demo@teldalio.example"
        const val DEMO_PASSWORD = "teldalio-demo"

        /**
         * The Compose test rule that MainActivity runs in, its host started. By default the rule's recomposer runs effects on
         * an unconfined test dispatcher, so an effect resumes on the thread that completed its call (OkHttp's, Coil's) and
         * writes its states from there, even while the main thread composes. A dialog's content composes when its window
         * attaches, outside the rule's frames: a state written from another thread after that composition took its snapshot,
         * and before it first read the state, is read stale, and its change is dropped, as no composition had read the state
         * when the change was applied. On a device an effect resumes on the main thread. Here effects get a standard test
         * dispatcher, which queues each dispatch; its scheduler tells of each one on a channel of its own (only runTest reads
         * it), and the main looper then runs what is due.
         */
        @OptIn(ExperimentalTestApi::class)
        fun appRule(): AppRule {
            val effects = StandardTestDispatcher()
            @Suppress("UNCHECKED_CAST")
            val dispatches = TestCoroutineScheduler::class.java.getDeclaredField("dispatchEvents").apply { isAccessible = true }.get(effects.scheduler) as Channel<Unit>
            val main = Handler(Looper.getMainLooper())
            CoroutineScope(Dispatchers.IO).launch { for (dispatch in dispatches) main.post(effects.scheduler::runCurrent) }
            // A dispatch made on the main thread, while it handles a message, runs before the looper is idle, as on a device:
            // the channel's reader would post it only later, after a wait for idle may have returned.
            Looper.getMainLooper().queue.addIdleHandler { effects.scheduler.runCurrent(); true }
            return createAndroidComposeRule<MainActivity>(effects).also { startHost() }
        }

        /** What Android does before the launcher intent: the server, then the providers Robolectric does not create. */
        fun startHost() {
            StubServer.ensureStarted()
            dialogWindowsTakeTheirSize()
            newProcess()
            validatedNetwork()
            // Android names the app's process after its package, Robolectric leaves it null: WorkManager runs work only in that process.
            ApplicationProvider.getApplicationContext<TeldalioApplication>().applicationInfo.let { it.processName = it.packageName }
            Robolectric.setupContentProvider(FirebaseInitProvider::class.java)
            Robolectric.setupContentProvider(InitializationProvider::class.java)
        }

        /**
         * A device starts each run in a new process, while Robolectric keeps one for all tests: the libraries' statics that
         * hold the Application of the test before (view model factory, startup initializers, WorkManager) go with it.
         */
        private fun newProcess() {
            fun clear(type: Class<*>, vararg fields: String) = fields.forEach { type.getDeclaredField(it).apply { isAccessible = true }.set(null, null) }
            clear(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance")
            clear(AppInitializer::class.java, "sInstance")
            clear(WorkManagerImpl::class.java, "sDefaultInstance", "sDelegatedInstance")
            // Compose's UI dispatcher outlives the test too: a dispatch it had posted when Robolectric cleared the main looper
            // is lost, and it would wait for it for ever (no snapshot change applied, Compose never idle). Post it again.
            val ui = AndroidUiDispatcher.Main[ContinuationInterceptor]!!
            fun field(name: String) = AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }.get(ui)
            (field("handler") as Handler).post(field("dispatchCallback") as Runnable)
        }

        /**
         * Android's window manager gives a wrap-content window (a dialog) the size its views measured; Robolectric gives it
         * the display's width unless told otherwise. Then each layout pass measures a dialog twice, at the preferred dialog
         * width and at the display's, so a text field in it lays its text out anew each pass: its layout result, a state its
         * parents read while measuring, asks for the next pass, and Compose never gets idle.
         */
        private fun dialogWindowsTakeTheirSize() = System.setProperty("robolectric.windowManager.useRequestedSize", "true")

        /** The device is online: Robolectric's network has no validated internet, so WorkManager's network constraint never holds. */
        private fun validatedNetwork() {
            val connectivity = ApplicationProvider.getApplicationContext<TeldalioApplication>().getSystemService(ConnectivityManager::class.java)
            val capabilities = ShadowNetworkCapabilities.newInstance().also {
                shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            }
            shadowOf(connectivity).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED),
            )
            shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        }

        /** A SEND intent as another app gives it: a text, or a file of this machine shared through MediaStore. */
        fun sendIntent(value: String): Intent {
            val file = File(value)
            if (!file.isFile) return Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, value)
            // Another app's file: a content URI of a foreign provider, read through the content resolver.
            val uri = Uri.parse("content://com.example.files/" + Uri.encode(file.name))
            val resolver = ApplicationProvider.getApplicationContext<TeldalioApplication>().contentResolver
            shadowOf(resolver).registerInputStreamSupplier(uri) { file.inputStream() }
            return Intent(Intent.ACTION_SEND).setType("application/octet-stream").putExtra(Intent.EXTRA_STREAM, uri)
        }
    }
}

fun AppRule.signIn(email: String, password: String) {
    onAllNodes(hasSetTextAction())[0].performTextReplacement(email)
    onAllNodes(hasSetTextAction())[1].performTextReplacement(password)
    onNode(hasText("Войти")).performClick()
    waitUntil(20_000) { activity.viewModel().state.value.let { !it.busy && (it.signedIn || it.error != null) } }
    waitUntil(20_000) { activity.viewModel().state.value.let { !it.signedIn || it.rooms.isNotEmpty() || it.error != null } }
    waitForIdle()
}

/** ShareEntryActivity takes the SEND intent and forwards it to the running MainActivity, as Android delivers it. */
fun AppRule.share(send: Intent) {
    Robolectric.buildActivity(ShareEntryActivity::class.java, send).setup()
    val forward = shadowOf(ApplicationProvider.getApplicationContext<TeldalioApplication>()).nextStartedActivity
    deliver(forward)
    waitUntil(20_000) { activity.viewModel().incomingShare.value?.loading != true }
    waitForIdle()
}

/** An intent reaching the running (singleTop) MainActivity, as Android hands it over. */
fun AppRule.deliver(intent: Intent) {
    runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, intent) }
    waitForIdle()
}

/**
 * ActivityScenario follows the activity only while its intent matches the launch intent, and MainActivity takes each new
 * intent as its own: give the launch intent back before the rule closes the activity, or the close waits for ever.
 */
fun AppRule.release() = runOnUiThread { activity.intent = Intent.makeMainActivity(ComponentName(activity, MainActivity::class.java)) }

fun MainActivity.viewModel() = ViewModelProvider(this)[pro.teldalio.android.data.TeldalioViewModel::class.java]

/** A view model of its own, signed in as the seed's demo account, its chat list loaded. */
fun signedInViewModel(remember: Boolean = true) = TeldalioViewModel(ApplicationProvider.getApplicationContext<TeldalioApplication>()).also { vm ->
    vm.login(AppStart.DEMO_EMAIL, AppStart.DEMO_PASSWORD, remember)
    await("the chat list") { vm.state.value.rooms.isNotEmpty() && !vm.state.value.busy }
}

/** [content] as the only screen of a plain activity, for a test of one screen. */
fun showInActivity(content: @Composable () -> Unit): ActivityScenario<ComponentActivity> {
    val app = ApplicationProvider.getApplicationContext<TeldalioApplication>()
    shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
    return ActivityScenario.launch(ComponentActivity::class.java).onActivity { it.setContent(content = content) }
}

/** Every text the screen's Compose nodes show, dialogs included, in order. */
fun AppRule.screenText(): List<String> =
    onAllNodes(SemanticsMatcher("shows text") { true }, useUnmergedTree = true).fetchSemanticsNodes().flatMap { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf(String::isNotEmpty))
    }.filter(String::isNotBlank)

/** The activity's window and the windows over it (dialogs), each drawn where it stands on the screen. */
fun AppRule.screenshot(file: File) {
    val screen = activity.window.decorView
    val bitmap = Bitmap.createBitmap(screen.width.coerceAtLeast(1), screen.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    val global = Class.forName("android.view.WindowManagerGlobal").let { it.getMethod("getInstance").invoke(null) }
    @Suppress("UNCHECKED_CAST")
    val roots = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<View>
    runOnUiThread {
        val canvas = Canvas(bitmap)
        roots.filter { it.isShown }.forEach { view ->
            val at = IntArray(2).also(view::getLocationOnScreen)
            canvas.save()
            canvas.translate(at[0].toFloat(), at[1].toFloat())
            view.draw(canvas)
            canvas.restore()
        }
    }
    file.parentFile?.mkdirs()
    FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}
