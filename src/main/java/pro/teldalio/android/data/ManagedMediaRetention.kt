/*
 * Deletes media files kept under the outbox and incoming-share folders of a files root. When a
 * caller accepts a file, it gets a fresh modification time and a hidden sibling marker. Targeted
 * removal skips marked files, and sweeps give them the longer expiry. A sweep deletes unretained,
 * inactive files that are stale or over the byte budget, oldest first, then drops markers whose
 * target is gone and empty subfolders of incoming-share.
 */
package pro.teldalio.android.data

import java.io.File
import java.io.IOException
import java.nio.file.Files

/** Cleans up managed media files under the outbox and incoming-share folders. */
class ManagedMediaRetention(
    private val filesRoot: File,
    private val orphanBudget: Long = 536_870_912L
) {
    private val roots by lazy {
        File(filesRoot, "outbox").canonicalFile to
            File(filesRoot, "incoming-share").canonicalFile
    }

    /**
     * Returns the canonical file only if it lies strictly inside a root. Adding the separator
     * rejects the root itself and sibling folders that merely share the prefix; unresolvable paths
     * give null.
     */
    private fun owned(path: String): File? {
        val file = runCatching { File(path).canonicalFile }.getOrNull() ?: return null
        val (outbox, incoming) = roots
        val current = file.path
        return file.takeIf {
            current.startsWith(outbox.path + File.separator) ||
                current.startsWith(incoming.path + File.separator)
        }
    }

    private fun marker(file: File) = File(
        file.parentFile,
        ".${file.name}.accepted"
    )

    private fun isMarker(file: File): Boolean =
        file.name.startsWith(".") && file.name.endsWith(".accepted")

    @Throws(IOException::class)
    fun markAccepted(paths: List<String>, now: Long = System.currentTimeMillis()) {
        // Paths outside the roots and non-files are skipped silently; a marker write failure
        // throws IOException after earlier files are already marked.
        paths.mapNotNull(::owned).forEach { file ->
            if (file.isFile) {
                file.setLastModified(now)
                marker(file).writeText(now.toString())
            }
        }
    }

    fun remove(
        paths: Collection<String>,
        retained: Set<String>,
        active: (String) -> Boolean = { false }
    ) {
        // A file that has a marker is never deleted here, even when it is unretained and inactive.
        paths.mapNotNull(::owned)
            .filter { it.path !in retained && !active(it.path) }
            .forEach { file -> if (!marker(file).isFile) file.delete() }
    }

    /**
     * Deletes unreferenced files that are stale or exceed the orphan budget, oldest first,
     * and returns how many were removed.
     */
    fun cleanup(
        now: Long,
        retained: Set<String>,
        active: (String) -> Boolean = { false },
        mutate: ((() -> Boolean) -> Boolean) = { action -> action() }
    ): Int {
        var deleted = 0
        val (outbox, incoming) = roots
        val files = listOf(outbox, incoming)
            .flatMap { directory -> directory.walkTopDown().onEnter { !Files.isSymbolicLink(it.toPath()) }
                .filter { it.isFile }.toList() }
        // Markers are excluded, so only media files count toward the budget and can expire.
        val managed = files.filterNot(::isMarker)
            .mapNotNull { owned(it.path) }
            .filter { it.path !in retained && !active(it.path) }
            .sortedBy { it.lastModified() }
        // Starts at the total size and drops as deletions succeed. With budget 100 and files of 60
        // then 50, 110 exceeds it, so the oldest goes; 50 then fits and is kept unless stale.
        var retainedBytes = managed.sumOf { it.length() }
        managed.forEach { file ->
            val expiry = if (marker(file).isFile) PREVIEW_TTL else PENDING_TTL
            // Ages and TTLs are milliseconds, matching System.currentTimeMillis in markAccepted.
            if (now - file.lastModified() > expiry ||
                retainedBytes > orphanBudget
            ) {
                val length = file.length()
                if (mutate {
                    // Activity is checked again inside mutate because it may have changed since
                    // filtering.
                    val inactive = !active(file.path)
                    val removed = inactive && file.delete()
                    if (removed) marker(file).delete()
                    removed
                }) {
                    retainedBytes -= length
                    deleted++
                }
            }
        }
        // A marker is removed only once its target file no longer exists.
        files.filter(::isMarker).forEach { accepted ->
            val target = File(
                accepted.parentFile,
                accepted.name.removePrefix(".").removeSuffix(".accepted")
            )
            mutate {
                val inactive = !active(accepted.path)
                inactive && !target.exists() && accepted.delete()
            }
        }
        // Only empty directories directly under incoming-share are removed.
        incoming.listFiles().orEmpty().filter { it.isDirectory }.forEach { directory ->
            mutate {
                val inactive = !active(directory.path)
                inactive && directory.listFiles().isNullOrEmpty() &&
                    directory.delete()
            }
        }
        return deleted
    }

    companion object {
        const val PENDING_TTL = 172_800_000L
        const val PREVIEW_TTL = 604_800_000L
    }
}
