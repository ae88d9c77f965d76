package pro.teldalio.android.stories

/** Unified result of publishing a story. */
sealed interface StoryPublishResult {
    /** The story was published and has a remote id. */
    data class Published(val remoteId: String) : StoryPublishResult

    /** The request was accepted and is still waiting for confirmation. */
    data class Queued(val taskId: String) : StoryPublishResult

    /** The outcome of the task is not known; [retryable] tells whether it may be tried again. */
    data class Unknown(val taskId: String, val retryable: Boolean = false) : StoryPublishResult

    /** Publish failed. */
    data class Failed(val taskId: String, val message: String) : StoryPublishResult
}
