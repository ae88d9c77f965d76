/*
 * Rebuilds a scope's saved messaging state from a string key-value snapshot and gathers the media
 * file paths that saved records still point to. Restoring decodes three keys suffixed with the
 * scope, while path gathering scans every key whatever its scope; canonicalising turns both paths
 * and folders into canonical form so they can be compared.
 */
@file:JvmName("PersistedMessagingStateKt")

package pro.teldalio.android.data

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun restoreMessagingState(
    read: () -> Map<String, String>,
    scope: String,
): PersistedMessagingState = withContext(Dispatchers.IO) {
    // The snapshot is read once, on the IO dispatcher, so read may block.
    val records = read()
    // A missing key gives an empty map, while malformed JSON throws out of this function.
    val drafts = records["drafts.$scope"]
        ?.let { wireJson.decodeFromString<Map<String, String>>(it) }
        .orEmpty()
    // Attachments whose file no longer exists on disk are dropped.
    val files = records["draftfiles.$scope"]
        ?.let { wireJson.decodeFromString<Map<String, List<PendingFile>>>(it) }
        .orEmpty()
        .mapValues { (_, attachments) -> attachments.filter { File(it.path).isFile } }
    val outbox = records["outbox.$scope"]
        ?.let { wireJson.decodeFromString<Map<String, OutboxItem>>(it) }
        .orEmpty()
    PersistedMessagingState(drafts, files, outbox)
}

fun Map<String, String>.storedMediaPaths(
    now: Long = System.currentTimeMillis(),
): Set<String> {
    // A set, so a path referenced by both a draft and the outbox appears once.
    val paths = mutableSetOf<String>()
    for ((key, raw) in this) {
        when {
            key.startsWith("draftfiles.") -> wireJson
                .decodeFromString<Map<String, List<PendingFile>>>(raw)
                .values.flatten().mapTo(paths) { it.path }
            key.startsWith("outbox.") -> wireJson
                .decodeFromString<Map<String, OutboxItem>>(raw)
                .values.flatMap { it.files }.mapTo(paths) { it.path }
            // Camera captures are only kept for 48 hours.
            key == "media-work.captures" -> wireJson
                .decodeFromString<Map<String, PendingCameraCapture>>(raw)
                .values
                .filter { now - it.createdAt <= 172_800_000L }
                .mapTo(paths) { it.path }
        }
    }
    return paths
}

/**
 * canonicalPath resolves "." and ".." segments and symlinks, and it can throw IOException.
 */
fun canonicalMediaProtection(
    paths: Set<String>,
    folders: Set<String>,
): CanonicalMediaProtection = CanonicalMediaProtection(
    paths.map { File(it).canonicalPath }.toSet(),
    folders.map { File(it).canonicalPath }.toSet(),
)
