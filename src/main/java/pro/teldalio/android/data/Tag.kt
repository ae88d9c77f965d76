package pro.teldalio.android.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * A workspace tag.
 * [color] is the stored "#RRGGBB" value; an empty stored color decodes to the default.
 */
@Serializable
data class Tag(val id: String, val name: String, val color: String = "#1876D2") {
  companion object {
    /**
     * An empty stored color falls back to the default here, whereas the constructor only defaults
     * an omitted one.
     */
    fun decode(j: JsonObject) = Tag(
      id = j.str("id"),
      name = j.str("name"),
      color = j.str("color").ifEmpty { "#1876D2" },
    )
  }
}
