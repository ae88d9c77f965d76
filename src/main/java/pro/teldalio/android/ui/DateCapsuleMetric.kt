/*
 * Offset and height values kept together as a Float pair.
 */
package pro.teldalio.android.ui

data class DateCapsuleMetric(val offset: Float, val height: Float)
