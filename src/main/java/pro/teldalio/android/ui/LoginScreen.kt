/*
 * Draws a sign-in form that reads busy status from AppState and sends every user action to
 * TeldalioViewModel. Email and password sign-in goes through vm.login. The two provider buttons
 * get a URL string from vm.startOAuth and open it in a Custom Tab. Plain links open through an
 * ACTION_VIEW intent. Local Compose state holds the typed fields, the password visibility toggle
 * and the remember-me flag, which both sign-in paths receive. While state.busy is true, all three
 * submit paths are blocked and a cancel button appears.
 */
package pro.teldalio.android.ui

import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.teldalio.android.R
import pro.teldalio.android.data.AppState
import pro.teldalio.android.data.TeldalioViewModel

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun LoginScreen(state: AppState, vm: TeldalioViewModel) {
    // The email and remember-me flag use rememberSaveable, so they survive activity recreation.
    // The password and its visibility use plain remember, so after recreation they reset to empty
    // and hidden.
    var email by rememberSaveable { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var visible by remember { mutableStateOf(false) }
    var save by rememberSaveable { mutableStateOf(true) }
    val context = LocalContext.current
    // Shared link opener, rebuilt only when the context changes. runCatching turns any
    // startActivity failure, such as no app handling the intent, into a vm.error message instead
    // of a crash. The trailing Unit makes the lambda's type (String) -> Unit.
    val open = remember(context) { { url: String -> runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }.onFailure { vm.error("Не удалось открыть браузер") }; Unit } }
    // imePadding shrinks the box by the keyboard height, so maxHeight below is the space left
    // above the keyboard. For example, an 800dp screen with a 300dp keyboard leaves 500dp, which
    // is under 660dp and switches the form to scrolling mode.
    BoxWithConstraints(Modifier.fillMaxSize().background(Color.White).imePadding()) {
        // Small screens scroll from the top instead of centering the form
        val scroll = maxHeight < 660.dp
        Column(
            Modifier.fillMaxSize().then(if (scroll) Modifier.verticalScroll(rememberScrollState()) else Modifier),
            verticalArrangement = if (scroll) Arrangement.Top else Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The 520dp cap applies before the 40dp side padding, so on wide screens the fields
            // are at most 440dp wide.
            Column(
                Modifier.widthIn(max = 520.dp).padding(horizontal = 40.dp, vertical = 24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Image(painterResource(R.drawable.teldalio_logo), "Logo", Modifier.size(132.dp, 48.dp))
                Text("Авторизация", Modifier.padding(top = 12.dp, bottom = 18.dp), Color(0xFF222D43), 24.sp, fontWeight = FontWeight.SemiBold)
                Text("Email", Modifier.fillMaxWidth().padding(bottom = 6.dp), Color(0xFF161718), 14.sp, fontWeight = FontWeight.SemiBold)
                // One color set is built here and given to both text fields so they look the same.
                val colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = Color(0xFFF8F9FA),
                    unfocusedContainerColor = Color(0xFFF8F9FA),
                    focusedBorderColor = BrandGreen,
                    unfocusedBorderColor = Color(0xFFD9DFE6),
                )
                // ImeAction.Next with no keyboardActions uses the default behavior of moving focus
                // to the next field, the password box.
                OutlinedTextField(
                    email, { email = it }, Modifier.fillMaxWidth(),
                    placeholder = { Text("email@example.com") },
                    keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Email, imeAction = ImeAction.Next),
                    singleLine = true, shape = RoundedCornerShape(12.dp), colors = colors,
                )
                Text("Пароль", Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 6.dp), Color(0xFF161718), 14.sp, fontWeight = FontWeight.SemiBold)
                // The onDone handler checks the same three conditions that enable the Sign in
                // button. This keeps the keyboard's Done key from submitting while a field is
                // blank or a request is busy. The trailing icon flips visible, which switches the
                // visual transformation between masked and plain text.
                OutlinedTextField(
                    password, { password = it }, Modifier.fillMaxWidth(),
                    placeholder = { Text("••••••••") },
                    trailingIcon = {
                        IconButton({ visible = !visible }) {
                            Icon(if (visible) Icons.Filled.VisibilityOff else Icons.Filled.Visibility, contentDescription = null)
                        }
                    },
                    visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { if (email.isNotBlank() && password.isNotBlank() && !state.busy) vm.login(email, password, save) }),
                    singleLine = true, shape = RoundedCornerShape(12.dp), colors = colors,
                )
                // FlowRow wraps the recovery link under the checkbox when the row is too narrow.
                // When both fit, SpaceBetween pushes them to opposite edges.
                FlowRow(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalArrangement = Arrangement.Center) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The save flag reaches both vm.login and vm.startOAuth, so it applies to
                        // password and provider sign-in alike.
                        Checkbox(save, { save = it })
                        Text("Запомнить меня", fontSize = 14.sp)
                    }
                    TextButton({ open("https://service.example/recovery") }) { Text("Забыли пароль?") }
                }
                // Enabled only when both fields have non-whitespace text and no request is busy.
                // Whitespace-only input counts as blank.
                Button(
                    onClick = { vm.login(email, password, save) }, Modifier.fillMaxWidth().height(48.dp),
                    enabled = email.isNotBlank() && password.isNotBlank() && !state.busy, shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = BrandGreen,
                        disabledContainerColor = BrandGreen.copy(alpha = .26f),
                        disabledContentColor = Color.White.copy(alpha = .5f),
                    ),
                ) {
                    // The label follows state.busy, so it also changes while a provider sign-in is
                    // busy.
                    Text(if (state.busy) "Вход..." else "Войти")
                }
                Row(Modifier.padding(vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                    HorizontalDivider(Modifier.weight(1f))
                    Text("или", Modifier.padding(horizontal = 12.dp), Color.Gray, 13.sp)
                    HorizontalDivider(Modifier.weight(1f))
                }
                // vm.startOAuth runs inside runCatching together with the Custom Tab launch. If
                // either throws, cancelOAuth runs and then an error message is shown.
                fun oauthLaunch(provider: String) {
                    runCatching { CustomTabsIntent.Builder().build().launchUrl(context, Uri.parse(vm.startOAuth(provider, save))) }
                        .onFailure { vm.cancelOAuth(); vm.error("Не удалось открыть браузер") }
                }
                // Both provider buttons pass a fixed provider string and are disabled while busy,
                // the same as the password button.
                OutlinedButton(
                    { oauthLaunch("yandex") }, Modifier.fillMaxWidth().height(48.dp), enabled = !state.busy, shape = RoundedCornerShape(12.dp),
                ) { Text("Войти через Яндекс") }
                Spacer(Modifier.height(8.dp))
                Button(
                    { oauthLaunch("vk") }, Modifier.fillMaxWidth().height(48.dp), enabled = !state.busy, shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF0077FF)),
                ) { Text("Войти через VK") }
                // The cancel button is composed only while state.busy is true and calls
                // vm.cancelOAuth.
                if (state.busy) TextButton({ vm.cancelOAuth() }, colors = neutralTextButtonColors()) { Text("Отмена") }
                Text("Ещё нет аккаунта?", Modifier.padding(top = 18.dp), Color(0xFF717A85), 14.sp)
                // The registration link, like the legal links below, goes through open, so a
                // missing browser shows an error rather than crashing.
                Text(
                    "Зарегистрироваться",
                    Modifier.clickable { open("https://service.example/registration") }.padding(vertical = 6.dp),
                    BrandGreen, 14.sp,
                )
                // The consent sentence is split into three Text calls, so only the two link parts
                // are clickable and each opens its own address.
                Text(
                    "Продолжая, вы принимаете",
                    Modifier.padding(top = 10.dp),
                    Color(0xFF717A85),
                    11.sp,
                    textAlign = TextAlign.Center,
                )
                Text("политику конфиденциальности", Modifier.clickable { open("https://service.example/privacy") }, BrandGreen, 11.sp)
                Text("и условия использования", Modifier.clickable { open("https://service.example/oferta") }.padding(bottom = 8.dp), BrandGreen, 11.sp)
            }
        }
    }
}
