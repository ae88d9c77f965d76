/*
 * Immutable snapshot of one story's media loading, read, like and reply progress, with separate
 * nullable error text for each.
 */
package pro.teldalio.android.stories

data class StoryInteractionState(
  val media: StoryResolvedMedia? = null,
  val loadingMedia: Boolean = false,
  val mediaError: String? = null,
  val readError: String? = null,
  val actionError: String? = null,
  val likePending: Boolean = false,
  val replyPending: Boolean = false,
  val replyAmbiguous: Boolean = false,
  val replyRevision: Long = 0L,
)
