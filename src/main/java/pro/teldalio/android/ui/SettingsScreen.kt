package pro.teldalio.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import pro.teldalio.android.data.TeldalioViewModel

// Admin-only dialog: asks for a numeric user ID and opens that user's cabinet.
@Composable
fun ImpersonationDialog(vm: TeldalioViewModel, close: () -> Unit) {
    // These values last across recompositions but are held only while the dialog stays in the
    // composition.
    var userId by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // Null means no error line is shown.
    var error by remember { mutableStateOf<String?>(null) }

    AlertDialog(
        onDismissRequest = { if (!busy) close() },
        title = { Text("Войти в аккаунт") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    text = "Только для администратора. Откроется кабинет пользователя с указанным ID.",
                    fontSize = 13.sp,
                    lineHeight = 17.sp,
                    color = LocalPalette.current.secondary,
                )
                // Typing clears any earlier error, so an old message never sits under a new ID.
                OutlinedTextField(
                    value = userId,
                    onValueChange = {
                        userId = it
                        error = null
                    },
                    label = { Text("ID пользователя") },
                    placeholder = { Text("напр. 37") },
                    singleLine = true,
                    enabled = !busy,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.fillMaxWidth(),
                )

                error?.let {
                    Text(it, color = MaterialTheme.colorScheme.error)
                }
                if (busy) Text("Выполняем вход…")
            }
        },
        confirmButton = {
            // Both dialog buttons use the neutral text button colors.
            TextButton(
                colors = neutralTextButtonColors(),
                enabled = !busy && userId.matches(Regex("[1-9][0-9]*")),
                onClick = {
                    vm.launch {
                        // This flag greys out the field and both buttons and makes outside taps
                        // ignored, so nothing can be edited or dismissed while the request runs.
                        busy = true
                        error = null
                        // The button is enabled only when the text matches [1-9][0-9]*, so it is
                        // non-empty digits with no leading zero, like "37".
                        val id = userId.toInt()
                        when (val r = vm.session.impersonateUser(id)) {
                            is SessionRepository.ImpersonationResult.Ok -> close()
                            is SessionRepository.ImpersonationResult.Error -> {
                                // Only the error path clears the flag. On success the dialog
                                // closes instead, so there is no state left to reset.
                                busy = false
                                error = r.message
                            }
                        }
                    }
                },
            ) { confirmLabel() }
        },
        dismissButton = {
            TextButton(
                colors = neutralTextButtonColors(),
                enabled = !busy,
                onClick = close,
            ) { cancelLabel() }
        },
    )
}
