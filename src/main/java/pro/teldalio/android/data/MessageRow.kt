/*
 * Groups messages under one row id; first throws when members is empty.
 */
package pro.teldalio.android.data

data class MessageRow(val id: String, val members: List<Message>) {
    val first: Message get() = members.first()
    val files: List<MediaFile> get() = members.flatMap { it.files }
}
