/*
 * Sets deleted-content visibility through vm and keeps deletedContentBusy raised for as long as
 * the call runs.
 */
package pro.teldalio.android.ui

import androidx.compose.runtime.MutableState
import pro.teldalio.android.data.TeldalioViewModel
import pro.teldalio.android.data.deletedContentVisibility

/**
 * Переключает видимость удалённого содержимого; пока запрос идёт, флаг занятости поднят.
 */
internal suspend fun setDeletedContentVisibility(
    vm: TeldalioViewModel,
    enabled: Boolean,
    deletedContentBusy: MutableState<Boolean>
) {
    deletedContentBusy.value = true
    try {
        vm.deletedContentVisibility(enabled)
    } finally {
        // Runs on success, failure or cancellation, so the flag is cleared in every outcome.
        deletedContentBusy.value = false
    }
}
