/*
 * Sets up the shared TeldalioViewModel and passes it deep-link data, push payloads and incoming
 * shares before rendering TeldalioApp. In debug builds, intent extras can instead load an offline
 * diagnostics fixture, add test rooms and history, or import a local live session. A share arrives
 * either wrapped by ShareEntryActivity under PAYLOAD with a DELIVERY_ID, or as the intent itself.
 * receiveShare passes each delivery to the view model once by checking the last delivery id and a
 * persisted ledger, then strips the share extras from the intent. handledShare and
 * lastShareDelivery go through the saved-instance bundle, so a recreated activity does not import
 * the same share again.
 */
package pro.teldalio.android

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import java.io.File
import pro.teldalio.android.data.IncomingShareImport
import pro.teldalio.android.data.Message
import pro.teldalio.android.data.ShareDeliveryLedger
import pro.teldalio.android.data.TeldalioViewModel
import pro.teldalio.android.data.receiveShare
import pro.teldalio.android.ui.TeldalioApp

class MainActivity : ComponentActivity() {
    private lateinit var vm: TeldalioViewModel
    private var handledShare = false
    private var lastShareDelivery: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // The fixture is only possible in debug builds, and only when the diagnostics extra is
        // present.
        val offlineFixture = BuildConfig.DEBUG && intent.hasExtra("teldalio.diagnostics")
        vm = if (offlineFixture) {
            // The factory runs only when this owner has no cached TeldalioViewModel, so a recreated
            // activity gets the existing instance back rather than a new offline one.
            ViewModelProvider(this, object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    TeldalioViewModel(application, true) as T
            })[TeldalioViewModel::class.java]
        } else {
            ViewModelProvider(this)[TeldalioViewModel::class.java]
        }
        if (offlineFixture) {
            // If the extra is present but is not a string, the fixture falls back to the "light"
            // variant.
            vm.loadDiagnostics(intent.getStringExtra("teldalio.diagnostics") ?: "light")
            if (intent.getBooleanExtra("teldalio.diagnostics.rooms", false)) vm.addDiagnosticsRooms(160)
            if (intent.getBooleanExtra("teldalio.diagnostics.history", false)) {
                // Builds 160 messages spaced 60 seconds apart, with even indices marked as own;
                // for example, i = 3 gives time 1_800_000_180 and own = false.
                vm.addDiagnosticsMessages((0 until 160).map { i -> Message(
                    id = "gpu-history-$i", profileId = "", chatId = "", sender = "", author = "",
                    text = "История стеклянных панелей $i. Прокрутка на устройстве. ".repeat(2),
                    time = 1_800_000_000L + i * 60L, own = i % 2 == 0,
                    rowId = "gpu-history-$i",
                ) })
                // Opens the first room when one exists and does nothing when the list is empty.
                vm.state.value.rooms.firstOrNull()?.let(vm::open)
            }
        }
        if (BuildConfig.DEBUG && intent.getBooleanExtra("teldalio.live", false) && File(filesDir, "teldalio-live-session").isFile) {
            vm.importLocalTestSession()
        }
        intent.data?.let { vm.oauthCallback(it.toString()) }
        intent.getStringExtra("teldalio.push")?.let { vm.pushIntent(it) }
        // A share already handled before recreation, or an intent relaunched from recents, is
        // treated as restored so it is not imported again.
        handledShare = savedInstanceState?.getBoolean("teldalio.share.handled") == true
        lastShareDelivery = savedInstanceState?.getString("teldalio.share.delivery")
        receiveShare(intent, handledShare || intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY != 0)
        setContent { TeldalioApp(vm) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        intent.data?.let { vm.oauthCallback(it.toString()) }
        intent.getStringExtra("teldalio.push")?.let { vm.pushIntent(it) }
        receiveShare(intent)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("teldalio.share.handled", handledShare)
        outState.putString("teldalio.share.delivery", lastShareDelivery)
        super.onSaveInstanceState(outState)
    }

    /**
     * Decides whether an intent carries a new share, passes it to the view model if so, and always
     * clears the share data from the intent afterward.
     */
    private fun receiveShare(intent: Intent, restored: Boolean = false) {
        // If reading the wrapped payload throws, it is treated as absent, and the intent itself is
        // checked as a direct share.
        val share = runCatching { intent.getParcelableExtra<Intent>(ShareEntryActivity.PAYLOAD) }.getOrNull()
        val payload = share ?: intent
        if (!IncomingShareImport.accepts(payload)) return
        val delivery = runCatching { intent.getStringExtra(ShareEntryActivity.DELIVERY_ID) }.getOrNull()
        val relaunched = intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY != 0
        // Rejects relaunches from history and repeats of the last delivery id. A wrapped share
        // with an id is accepted only if the ledger claim succeeds, and a ledger failure shows an
        // error and rejects it. Any other share is accepted unless it is restored. For example, id
        // "x" arriving again while lastShareDelivery is "x" is dropped without touching the
        // ledger.
        val accepted = if (relaunched || (delivery != null && delivery == lastShareDelivery)) false else if (share != null && delivery != null) runCatching {
            val store = getSharedPreferences("teldalio.share.deliveries", MODE_PRIVATE)
            ShareDeliveryLedger(
                { store.getString("claims", null) },
                { check(store.edit().putString("claims", it).commit()) }
            ).claim(delivery)
        }.onFailure { vm.error("Не удалось принять вложения. Повторите «Поделиться»") }.getOrDefault(false)
        else !restored
        if (accepted) {
            handledShare = true
            lastShareDelivery = delivery
            vm.receiveShare(payload)
        }
        // Resets the action and removes the stream, text, payload, delivery and clip data, so
        // getIntent after recreation cannot deliver the share again.
        intent.action = Intent.ACTION_MAIN
        intent.removeExtra(Intent.EXTRA_STREAM)
        intent.removeExtra(Intent.EXTRA_TEXT)
        intent.removeExtra(ShareEntryActivity.PAYLOAD)
        intent.removeExtra(ShareEntryActivity.DELIVERY_ID)
        intent.clipData = null
    }
}
