package pro.teldalio.android.data

import kotlinx.serialization.Serializable

/**
 * Defaults let JSON lacking these fields still deserialize.
 */
@Serializable
data class Template(
    val id: Long,
    val text: String,
    val tag: String = "",
    val scope: String = "personal",
    val fileUrl: String = "",
    val fileName: String = "",
    val canEdit: Boolean = true
)
