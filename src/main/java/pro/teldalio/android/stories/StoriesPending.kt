/*
 * Converts each channel's publish state to a JSON string and back, keeping only a task id or an
 * ambiguity flag. Decoding does not restore Queued: any stored task id comes back as Unknown.
 */
package pro.teldalio.android.stories

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import pro.teldalio.android.data.obj
import pro.teldalio.android.data.str
import pro.teldalio.android.data.wireJson

internal object StoriesPending {
    fun encode(states: Map<String, StoriesPublisher.State>): String = buildJsonObject {
        states.forEach { (channel, state) ->
            val taskId = when (val result = state.result) {
                is StoryPublishResult.Queued -> result.taskId
                is StoryPublishResult.Unknown -> result.taskId
                else -> ""
            }
            when {
                // A task id takes precedence over busy or ambiguous flags, and channels that have
                // none of these are left out.
                taskId.isNotBlank() -> put(channel, obj("task_id" to taskId))
                state.busy || state.ambiguous -> put(channel, obj("ambiguous" to true))
            }
        }
    }.toString()

    /**
     * Null input parses as an empty string. Any parse or cast failure yields an empty map, as does
     * a root that is not an object.
     */
    fun decode(value: String?): Map<String, StoriesPublisher.State> = runCatching {
        val root = wireJson.parseToJsonElement(value.orEmpty()) as? JsonObject ?: return emptyMap()
        root.mapNotNull { (channel, element) ->
            val objectValue = element as? JsonObject ?: return@mapNotNull null
            val taskId = objectValue.str("task_id")
            when {
                channel.isBlank() -> null
                taskId.isNotBlank() -> channel to StoriesPublisher.State(
                    result = StoryPublishResult.Unknown(taskId)
                )
                (objectValue["ambiguous"] as? JsonPrimitive)?.booleanOrNull == true ->
                    channel to StoriesPublisher.State(
                        ambiguous = true,
                        error = "Публикация не подтверждена. Проверьте мессенджер перед повторной отправкой"
                    )
                else -> null
            }
        }.toMap()
    }.getOrDefault(emptyMap())
}
