/*
 * Progress and outcome values that awaitWhatsAppHistory passes to onState.
 */
package pro.teldalio.android.data

enum class WhatsAppHistoryState { LOADING, TIMED_OUT, FAILED, NO_MESSAGES, NO_ACCESS, NO_ANCHOR }
