/*
 * Polls for chat history until messages arrive, a failure or done status appears, or time runs
 * out, and reads paging hints from each page. awaitWhatsAppHistory calls request (initial only the
 * first time), passes each page to onPage, and reports progress or the outcome through onState.
 */
package pro.teldalio.android.data

import java.net.SocketTimeoutException
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/**
 * A blank status falls back to the history_loading flag; any other unlisted status means not
 * loading.
 */
fun JsonObject.remoteHistoryLoading(): Boolean = when (str("history_status").trim().lowercase()) {
    "loading", "busy" -> true
    "" -> flag("history_loading")
    else -> false
}

fun JsonObject.historyHasMore(count: Int, limit: Int = 50): Boolean {
    val status = str("history_status").lowercase()
    // Terminal statuses stop paging only when has_more_local is explicitly false; a true or
    // missing flag falls through.
    if (status in setOf("exhausted", "no_access", "no_anchor") && historyHasMoreBoolean("has_more_local") == false) return false
    if (remoteHistoryLoading()) return true
    historyHasMoreBoolean("has_more")?.let { return it }
    // Without explicit flags, a full page suggests more history is available.
    if (historyHasMoreBoolean("has_more_local") == null && historyHasMoreBoolean("has_more_remote") == null) return count >= limit
    return historyHasMoreBoolean("has_more_local") == true || historyHasMoreBoolean("has_more_remote") == true
}

/**
 * Missing keys, non-primitives and non-boolean values all read as null.
 */
private fun JsonObject.historyHasMoreBoolean(key: String): Boolean? = (this[key] as? JsonPrimitive)?.booleanOrNull

suspend fun awaitWhatsAppHistory(
    request: suspend (initial: Boolean) -> JsonObject,
    onPage: (JsonObject) -> Unit,
    onState: (WhatsAppHistoryState?) -> Unit,
    timeoutMillis: Long = 60_000L,
    pollMillis: Long = 2_000L,
) {
    // Checked outside the try, so bad arguments reach the caller as IllegalArgumentException.
    require(timeoutMillis > 0 && pollMillis > 0)
    try {
        // Null means the deadline passed; an early return@withTimeoutOrNull yields Unit instead.
        val completed = withTimeoutOrNull(timeoutMillis) {
            var initialRequest = true
            var poll = 0
            while (true) {
                val page = request(initialRequest)
                // Keeps a page that arrives after cancellation or timeout from reaching onPage.
                coroutineContext.ensureActive()
                onPage(page)
                val historyState = when (page.str("history_status").trim().lowercase()) {
                    "timeout", "timed_out" -> WhatsAppHistoryState.TIMED_OUT
                    "failed", "fail", "error" -> WhatsAppHistoryState.FAILED
                    "no_access" -> WhatsAppHistoryState.NO_ACCESS
                    "no_anchor" -> WhatsAppHistoryState.NO_ANCHOR
                    else -> null
                }
                // Failure statuses are checked first, so they win even on a page that has
                // messages.
                if (historyState != null) {
                    onState(historyState)
                    return@withTimeoutOrNull
                }
                if (page.array("messages").isNotEmpty()) {
                    onState(null)
                    return@withTimeoutOrNull
                }
                val history = page.str("history_status").trim().lowercase()
                // On the first page, stop unless the server reports that history is still loading remotely.
                if (history in setOf("exhausted", "done", "completed", "complete", "ready", "success") ||
                    (poll++ == 0 && !page.remoteHistoryLoading())
                ) {
                    onState(WhatsAppHistoryState.NO_MESSAGES)
                    return@withTimeoutOrNull
                }
                onState(WhatsAppHistoryState.LOADING)
                delay(pollMillis)
                initialRequest = false
            }
        }
        if (completed == null) onState(WhatsAppHistoryState.TIMED_OUT)
    } catch (error: CancellationException) {
        // Rethrown so cancellation isn't reported as FAILED by the catch-all below.
        throw error
    } catch (_: SocketTimeoutException) {
        onState(WhatsAppHistoryState.TIMED_OUT)
    } catch (error: ApiException) {
        // Auth failures go to the caller; other API errors become a state.
        if (error.httpCode == 401 || error.payload.str("detail", "error") == "invalid_token") throw error
        onState(if (error.httpCode in setOf(408, 504)) WhatsAppHistoryState.TIMED_OUT else WhatsAppHistoryState.FAILED)
    } catch (_: Exception) {
        onState(WhatsAppHistoryState.FAILED)
    }
}
