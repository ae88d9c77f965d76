/*
 * Pairs a url with start and end positions, without checking their order.
 */
package pro.teldalio.android.data

data class MessageLink(val start: Int, val end: Int, val url: String)
