package pro.teldalio.android.stories

import kotlinx.serialization.json.JsonObject
import pro.teldalio.android.data.str

/** Ставит объекты с type == "CUSTOM" перед остальными. */
internal class CustomLastComparator : Comparator<JsonObject> {
    /**
     * false orders before true, so objects whose type is CUSTOM sort first.
     */
    override fun compare(a: JsonObject, b: JsonObject): Int =
        ((str(a, "type") != "CUSTOM").compareTo(str(b, "type") != "CUSTOM"))
}
