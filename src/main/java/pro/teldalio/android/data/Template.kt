/*
 * Serializable template record holding text, an optional tag, a scope defaulting to "personal",
 * attachment name and URL, and raw JSON file entries.
 */
package pro.teldalio.android.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class Template(
    val id: Long,
    val text: String,
    val tag: String = "",
    val scope: String = "personal",
    val fileUrl: String = "",
    val fileName: String = "",
    val canEdit: Boolean = true,
    val files: List<JsonElement>? = null,
)
