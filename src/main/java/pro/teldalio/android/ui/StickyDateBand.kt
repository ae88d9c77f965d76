/*
 * Holds a band's id and label, plus nullable previous and next strings.
 */
package pro.teldalio.android.ui

data class StickyDateBand(
    val id: String,
    val label: String,
    val previous: String?,
    val next: String?,
)
