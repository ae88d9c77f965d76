package pro.teldalio.android.media

/**
 * Milliseconds as m:ss; 75_000 gives "1:15".
 */
fun elapsed(ms: Long): String {
    val seconds = ms.coerceAtLeast(0L) / 1000
    return "${seconds / 60}:${(seconds % 60).toString().padStart(2, '0')}"
}
