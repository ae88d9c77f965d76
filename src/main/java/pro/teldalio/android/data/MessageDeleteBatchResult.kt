/*
 * Holds failed messages and error strings as two independent lists, not paired by index.
 */
package pro.teldalio.android.data

data class MessageDeleteBatchResult(
    val failed: List<Message>,
    val errors: List<String>
)
