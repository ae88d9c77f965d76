package pro.teldalio.android.data

/** The inputs a stories binding pass acted on. */
internal data class StoriesBindingSnapshot(
  val signedIn: Boolean,
  val generation: Long,
  val profiles: List<Profile>,
  val activeIds: Set<String>,
  val rooms: List<Room>,
)
