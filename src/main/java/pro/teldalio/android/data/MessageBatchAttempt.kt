/*
 * Records, within one batch attempt, which message IDs each destination accepted and which
 * destinations failed.
 */
package pro.teldalio.android.data

internal class MessageBatchAttempt {
    private val accepted = mutableMapOf<String, MutableSet<String>>()
    private val failed = mutableSetOf<String>()

    fun accept(destination: String, messageID: String) {
        accepted.getOrPut(destination) { mutableSetOf() }.add(messageID)
    }

    fun fail(destination: String) {
        failed.add(destination)
    }

    fun acceptedCount(destination: String): Int = accepted[destination]?.size ?: 0

    /**
     * After accept("d", "m1"), canAttempt("d", "m1") is false and canAttempt("d", "m2") is true.
     * After fail("d"), every call for "d" returns false.
     */
    fun canAttempt(destination: String, messageID: String): Boolean =
        destination !in failed && accepted[destination]?.contains(messageID) != true
}
