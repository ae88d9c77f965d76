/*
 * Row frame: identifier with its Float top position and height.
 */
package pro.teldalio.android.ui

data class DateRowFrame(val id: String, val top: Float, val height: Float)
