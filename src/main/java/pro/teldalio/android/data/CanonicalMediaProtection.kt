package pro.teldalio.android.data

import java.io.File

/// Protected media files: a path is covered when it is listed exactly or is
/// one of the folders or lies inside one of them.
data class CanonicalMediaProtection(
    val paths: Set<String>,
    val folders: Set<String>,
) {
    /**
     * Appending the separator stops "/a/bc" from counting as inside the folder "/a/b".
     */
    fun contains(path: String): Boolean =
        path in paths ||
            folders.any { folder -> path == folder || path.startsWith("$folder${File.separator}") }
}
