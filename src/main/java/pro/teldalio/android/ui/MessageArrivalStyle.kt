/*
 * Lists the arrival animation styles, each with a display title.
 */
package pro.teldalio.android.ui

enum class MessageArrivalStyle(val title: String) {
    LIFT("Подъём"),
    SPRING("Пружина"),
    FADE("Плавно"),
}
