/*
 * Renders a full-width rounded card that reports the state of loading WhatsApp history, mapping
 * each WhatsAppHistoryState to a fixed Russian message. In the LOADING state a small
 * accent-colored spinner sits above the text and no button appears. Every other state shows a
 * retry button that calls the caller's onRetry. Colors come from LocalPalette, and test tags mark
 * both the card and the button for UI tests.
 */
package pro.teldalio.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.teldalio.android.data.WhatsAppHistoryState

// Shows the WhatsApp history status in a card; every state except LOADING also gets a retry button.
@Composable
internal fun WhatsAppHistoryNotice(status: WhatsAppHistoryState, onRetry: () -> Unit) {
    // The palette supplies the card background, the spinner accent and the text color used below.
    val p = LocalPalette.current
    // With no else branch, this when compiles only while it covers every WhatsAppHistoryState
    // value, so a new state needs its own message here.
    val text = when (status) {
        WhatsAppHistoryState.LOADING -> "Загружаем историю WhatsApp…"
        WhatsAppHistoryState.TIMED_OUT -> "Время ожидания догрузки WhatsApp истекло."
        WhatsAppHistoryState.FAILED -> "Не удалось проверить результат догрузки WhatsApp. Проверьте соединение и повторите попытку."
        WhatsAppHistoryState.NO_MESSAGES -> "Дополнительные сообщения WhatsApp не получены."
        WhatsAppHistoryState.NO_ACCESS -> "Не удалось догрузить историю WhatsApp: сервис сообщил об ограничении доступа."
        WhatsAppHistoryState.NO_ANCHOR -> "Не удалось догрузить историю WhatsApp: сервис не нашёл исходное сообщение для запроса."
    }
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp).testTag("history.whatsapp.status"),
        shape = RoundedCornerShape(14.dp),
        color = p.card,
    ) {
        // spacedBy puts its 8 dp gap only between the children that are present: spinner and text
        // while loading, otherwise text and retry button.
        Column(Modifier.padding(12.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (status == WhatsAppHistoryState.LOADING) {
                CircularProgressIndicator(Modifier.size(16.dp), color = p.accent, strokeWidth = 2.dp)
            }
            Text(text, color = p.text, fontSize = 13.sp, textAlign = TextAlign.Center)
            // This is the exact negation of the spinner check above, so each state shows either
            // the spinner or the retry button, never both.
            if (status != WhatsAppHistoryState.LOADING) {
                TextButton(
                    onClick = onRetry,
                    modifier = Modifier.testTag("history.whatsapp.retry"),
                    colors = neutralTextButtonColors(),
                ) { Text("Повторить", maxLines = 1, overflow = TextOverflow.Ellipsis) }
            }
        }
    }
}
