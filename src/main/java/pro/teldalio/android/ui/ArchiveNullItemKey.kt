/*
 * A room-to-key function that returns null for every room, whatever it holds.
 */
package pro.teldalio.android.ui

import pro.teldalio.android.data.Room

internal object ArchiveNullItemKey : ((Room) -> Any?) {
    override fun invoke(it: Room): Any? = null
}
