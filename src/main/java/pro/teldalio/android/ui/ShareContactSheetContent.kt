/*
 * Renders the bottom-sheet form for sharing a contact into a room. The user can open the
 * address-book picker or type a name and phone. On submit, the form hands a suspend block to the
 * view model, which sends the contact. The caller owns the form's state objects (name, phone,
 * error and busy), and this code both reads and writes them. Busy disables the button and swaps
 * its label while a send is in flight, and any failure message is shown under the fields.
 */
package pro.teldalio.android.ui

import android.content.Intent
import android.provider.ContactsContract
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pro.teldalio.android.data.Room
import pro.teldalio.android.data.TeldalioViewModel
import pro.teldalio.android.data.normalizePhone
import pro.teldalio.android.data.shareContact

/**
 * The sheet only holds references to the caller's state and callbacks, so the values typed here
 * outlive this object.
 */
internal class ShareContactSheetContent(
    private val picker: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val name: MutableState<String>,
    private val phone: MutableState<String>,
    private val vm: TeldalioViewModel,
    private val room: Room,
    private val close: () -> Unit,
    private val error: MutableState<String?>,
    private val busy: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(fullSheet: ColumnScope) {
        with(fullSheet) {
            // Scrolling keeps every field and the button reachable when the sheet is shorter than
            // the form.
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()).padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start
            ) {
                TextButton(onClick = {
                    // Fall back to manual input when no contacts picker is available
                    try {
                        // ACTION_PICK on the phone data URI asks for a single phone entry. Any
                        // throwable from launch is caught and shown as an error rather than
                        // crashing.
                        picker.launch(Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI))
                    } catch (_: Throwable) { error.value = "Контакты недоступны. Введите данные вручную" }
                }, colors = neutralTextButtonColors()) { Text("ВЫБРАТЬ ИЗ АДРЕСНОЙ КНИГИ") }
                OutlinedTextField(value = name.value, onValueChange = { name.value = it }, modifier = Modifier.fillMaxWidth(), singleLine = true, label = { Text("Имя контакта") })
                OutlinedTextField(value = phone.value, onValueChange = { phone.value = it }, modifier = Modifier.fillMaxWidth(), singleLine = true, label = { Text("Телефон контакта") })
                // The error is copied to a local value so the null check smart-casts it for Text.
                val readError1 = error.value
                if (readError1 != null) Text(readError1, color = MaterialTheme.colorScheme.error)
                // The button is enabled only when idle, with a non-blank name and a normalized
                // phone of 5 to 15 characters. For example, lengths of 4 and 16 keep it disabled.
                Button(
                    onClick = {
                        vm.launch(
                            shareContactSubmitLogic(
                                vm,
                                room,
                                close,
                                busy,
                                name,
                                phone,
                                error
                            )
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                    // Normalized phone must have 5 to 15 digits
                    enabled = !busy.value && name.value.isNotBlank() && normalizePhone(phone.value).length.let { n -> n >= 5 && n < 16 }
                ) {
                    // The label is recomposed from busy, so it switches while a send runs.
                    ShareContactSheetButtonLabel(busy)
                }
            }
        }
    }
}

/** Sends the contact to [room] and closes the sheet; a failure stays in the sheet. */
private fun shareContactSubmitLogic(
    vm: TeldalioViewModel,
    room: Room,
    close: () -> Unit,
    busy: MutableState<Boolean>,
    name: MutableState<String>,
    phone: MutableState<String>,
    error: MutableState<String?>,
): suspend CoroutineScope.() -> Unit = {
    busy.value = true
    error.value = null
    try {
        // The name is trimmed, and the phone gets the same normalization the enable check used.
        vm.shareContact(room, name.value.trim(), normalizePhone(phone.value))
        // The sheet closes only after the send returns without throwing.
        close()
    } catch (e: CancellationException) {
        // CancellationException is an Exception, so this catch must come first, or a cancelled
        // send would show as an error.
        throw e
    } catch (e: Exception) {
        // The sheet stays open with the inputs intact, showing the view model's message for the
        // failure.
        error.value = vm.explain(e)
    } finally {
        // Busy is reset after success, failure or cancellation, so the button can be used again.
        busy.value = false
    }
}

/**
 * Shows a sending label while busy is true, otherwise the send label.
 */
@Composable
private fun ShareContactSheetButtonLabel(busy: MutableState<Boolean>) = Text(if (busy.value) "Отправка…" else "Отправить")
