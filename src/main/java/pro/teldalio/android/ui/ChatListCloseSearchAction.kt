/*
 * Wraps the close-search call in a callable object so it can be passed as a no-argument callback;
 * each call hands the view model, focus manager, keyboard controller and both state holders to
 * closeSearch.
 */
package pro.teldalio.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import pro.teldalio.android.data.TeldalioViewModel

internal class ChatListCloseSearchAction(
    private val vm: TeldalioViewModel,
    private val focusManager: FocusManager,
    private val keyboard: SoftwareKeyboardController,
    private val query: MutableState<String>,
    private val searchExpanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        closeSearch(vm, focusManager, keyboard, query, searchExpanded)
    }
}
