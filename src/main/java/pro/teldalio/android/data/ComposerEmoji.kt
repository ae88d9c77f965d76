/*
 * Serializable emoji entry holding its text, name, search keywords, category index and variant
 * strings.
 */
package pro.teldalio.android.data

import kotlinx.serialization.Serializable

@Serializable
data class ComposerEmoji(
    val value: String,
    val name: String,
    val keywords: String,
    val category: Int,
    val variants: List<String> = emptyList(),
)
