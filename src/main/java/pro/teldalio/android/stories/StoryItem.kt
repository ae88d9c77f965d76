/*
 * Immutable description of one story: its media, author scope, viewer permissions and timestamps,
 * with a derived key and an expiry check.
 */
package pro.teldalio.android.stories

data class StoryItem(
  val profileId: String,
  val authorId: String,
  val id: String,
  val kind: StoryMediaKind,
  val mediaUrl: String = "",
  val caption: String = "",
  val publishedAt: Long? = null,
  val expiresAt: Long? = null,
  val viewed: Boolean? = false,
  val views: Int? = null,
  val liked: Boolean? = null,
  val platform: String = "",
  val canView: Boolean = true,
  val canReply: Boolean = false,
  val canLike: Boolean = false,
  val canMarkRead: Boolean = false,
  val protected: Boolean = false,
  val mediaExpiresAt: Long? = null,
  val width: Int? = null,
  val height: Int? = null,
  val durationSeconds: Double? = null,
  val mediaHeaders: Map<String, String> = emptyMap(),
) {
  val key: String
    get() = storyScopeKey(profileId, authorId, id)

  /**
   * Expiry is strict: with expiresAt 100, now 99 is active but now 100 is not, and a null expiry
   * never expires.
   */
  fun active(now: Long): Boolean = expiresAt == null || expiresAt > now
}
