package pro.teldalio.android.data

import java.util.UUID
import kotlinx.serialization.json.JsonObject

/** Message timeline of one conversation, including outgoing albums that are
 * still waiting for their WhatsApp fragments. */
class Timeline {
  var messages: List<Message> = emptyList()
    private set
  private val deleted = linkedSetOf<String>()
  private val outgoingAlbums = LinkedHashMap<String, PendingAlbum>()
  private val albumStatuses = LinkedHashMap<String, LinkedHashMap<String, JsonObject>>()
  var hasMore = true
  /** Local arrival times of live messages, keyed by row id. */
  var arrivalTimes: Map<String, Long> = emptyMap()
    private set
  // Open-anchor bookkeeping.
  var historyLoaded = false
  var unreadAnchor: String? = null
  var whatsAppHistory: WhatsAppHistoryState? = null
  var loading = false
  var offset = 0

  /**
   * True while some album has a status naming a fragment id, meaning fragments are known but not
   * yet resolved.
   */
  val needsOutgoingAlbumHistory: Boolean
    get() = outgoingAlbums.values.any { album ->
      album.task.isNotEmpty() && albumStatuses[album.task]?.keys?.any { it.isNotEmpty() } == true
    }

  fun trackOutgoingAlbum(source: Message) {
    // Albums need two or more files, all image or video. A second call for the same row keeps the
    // existing buffer.
    if (source.files.size <= 1 || !source.files.all { it.image || it.video } ||
      outgoingAlbums.containsKey(source.rowId)
    ) return
    outgoingAlbums[source.rowId] = PendingAlbum(source)
  }

  private fun bufferAlbumMember(fresh: Message): Boolean {
    // Only own fragments with both a task and a distinct message id are buffered. A row whose id
    // equals its task stands for the whole send.
    if (!fresh.own || fresh.taskId.isBlank() || fresh.id.isBlank() || fresh.id == fresh.taskId) {
      return false
    }
    val album = outgoingAlbums.values.firstOrNull { it.task == fresh.taskId } ?: return false
    val previous = album.members[fresh.id]
    // A repeated fragment is merged into the buffered copy instead of replacing it.
    album.members[fresh.id] = previous?.let {
      fresh.recoverPayloadFrom(it).copy(
        files = mergingAvailableFiles(fresh.files, it.files),
        groupId = fresh.groupId.ifEmpty { it.groupId },
      )
    } ?: fresh
    return true
  }

  private fun resolvedAlbums(current: List<Message>): List<Message> {
    var result = current
    // Iterates a copy because resolved albums are removed from the map inside the loop.
    for ((local, album) in outgoingAlbums.toMap()) {
      val canonical = album.members.values.filter { it.groupId.isNotEmpty() && it.files.isNotEmpty() }
      // Only fragments that carry a group id and files count. The album resolves once their files
      // cover every source file, e.g. pieces of 2 and 3 files for a 5-file source.
      if (canonical.sumOf { it.files.size } < album.source.files.size) continue
      var sourceIndex = 0
      val resolved = canonical.sortedWith(
        compareBy<Message> { it.time }.thenBy { it.id.toLongOrNull() ?: Long.MAX_VALUE }
      ).mapIndexed { pieceIndex, piece ->
        val sourceFiles = album.source.files.drop(sourceIndex).take(piece.files.size)
        // Pieces are sorted by time, then by numeric id, with non-numeric ids last. Each piece
        // takes the next slice of source files, so with pieces of 2 and 3 the first gets source
        // files 0-1 and the second gets 2-4.
        sourceIndex += piece.files.size
        val status = albumStatuses[album.task] ?: emptyMap()
        var progressive = piece
        // A status stored under the empty key has no fragment id and applies to every piece. A
        // fragment's own status is applied after it, so it wins.
        status[""]?.let { progressive = progressive.applyingDeliveryStatus(it) }
        status[piece.id]?.let {
          progressive = progressive.applyingDeliveryStatus(it)
        }
        progressive.copy(
          // The first fragment takes over the local row of the album; the
          // following fragments keep their own rows.
          rowId = if (pieceIndex == 0) local else piece.rowId,
          files = mergingAvailableFiles(progressive.files, sourceFiles).mapIndexed { fileIndex, file ->
            file.copy(sourceId = progressive.id, sourceIndex = fileIndex)
          },
          text = progressive.text.ifEmpty { if (pieceIndex == 0) album.source.text else "" },
          reply = progressive.reply ?: album.source.reply.takeIf { pieceIndex == 0 },
        )
      }
      val firstSourceIndex = result.indexOfFirst { it.rowId == local }
      val base = firstSourceIndex.takeIf { it >= 0 } ?: result.size
      val resolvedIds = resolved.map { it.id }.toSet()
      result = result.filterNot { it.rowId == local || it.id in resolvedIds }.toMutableList().also {
        // Filtering can shrink the list below the old index of the local row, so the insert
        // position is clamped. Without a local row the pieces go at the end.
        it.addAll(base.coerceAtMost(it.size), resolved)
      }
      outgoingAlbums.remove(local)
      albumStatuses.remove(album.task)
    }
    return result
  }

  /** Drops the pending album of [local] together with its buffered delivery statuses. */
  fun abandonOutgoingAlbum(local: String) {
    val album = outgoingAlbums.remove(local)
    if (album != null && album.task.isNotEmpty()) albumStatuses.remove(album.task)
  }

  /** Counts one history attempt for every album whose delivery statuses are
   * known, up to a bounded number of attempts per album. */
  fun takeOutgoingAlbumHistoryAttempt(): Boolean {
    // Eligible albums have a task, at least one fragment-specific status and fewer than
    // OUTGOING_HISTORY_ATTEMPTS tries.
    val eligible = outgoingAlbums.values.filter { album ->
      album.task.isNotEmpty() &&
        albumStatuses[album.task]?.keys?.any { it.isNotEmpty() } == true &&
        album.historyAttempts < OUTGOING_HISTORY_ATTEMPTS
    }
    eligible.forEach { it.historyAttempts += 1 }
    return eligible.isNotEmpty()
  }

  fun applyDeliveryStatus(status: JsonObject, scoped: Boolean) {
    val task = str(status, "task_id")
    // The progress key is empty when the status names no message id, or only the task itself.
    val progressId = str(status, "message_id", "id").takeUnless { it == task }.orEmpty()
    // A status is buffered when an album has this task, or when some album is not yet acknowledged
    // and so has no task to compare.
    if (task.isNotEmpty() && outgoingAlbums.values.any { it.task == task || it.task.isEmpty() }) {
      albumStatuses.getOrPut(task) { LinkedHashMap() }[progressId] = status
      while (albumStatuses.size > OUTGOING_TIMELINES) {
        // Insertion order makes this evict the oldest task first, keeping at most
        // OUTGOING_TIMELINES maps.
        albumStatuses.remove(albumStatuses.keys.first())
      }
      outgoingAlbums.values.filter { it.task == task }.forEach { album ->
        update(album.source.rowId) { it.applyingDeliveryStatus(status, true) }
        album.members.replaceAll { _, piece ->
          if (piece.matchesDeliveryStatus(status, true)) {
            piece.applyingDeliveryStatus(status)
          } else piece
        }
      }
    }
    messages.filter { it.matchesDeliveryStatus(status, scoped) }.forEach { message ->
      update(message.rowId) {
        it.applyingDeliveryStatus(status, outgoingAlbums.containsKey(message.rowId))
      }
    }
  }

  /** Merges incoming messages into the timeline, matching them by id or by
   * delivery and keeping tombstoned rows deleted. [liveAt] records the arrival
   * time of new live rows. */
  fun merge(incoming: List<Message>, liveAt: Long? = null) {
    var result = messages.toMutableList()
    var arrivals = arrivalTimes.toMutableMap()
    // Ids that arrive in this batch with differing text or files; such rows only
    // match an existing row with identical content.
    val divergent = incoming
      .filter { it.id.isNotEmpty() && !it.deleted && !it.edited }
      .groupBy { it.id }
      .filterValues { it.map { value -> value.text to value.files }.distinct().size > 1 }
      .keys
    for (fetched in incoming) {
      val fresh = if (fetched.rowId.isBlank()) {
        // A blank row id gets a fresh session row id.
        fetched.copy(rowId = UUID.randomUUID().toString())
      } else fetched
      if (bufferAlbumMember(fresh)) continue
      val protective = fresh.id in divergent
      // A match by id wins over a match by delivery.
      val protectedIndex = result.indexOfFirst {
        fresh.id.isNotBlank() && it.id == fresh.id &&
          (!protective || (it.text == fresh.text && it.files == fresh.files))
      }
      val i = if (protectedIndex >= 0) {
        protectedIndex
      } else result.indexOfFirst {
        it.matchesDelivery(fresh) &&
          (!protective || (it.text == fresh.text && it.files == fresh.files))
      }
      if (i >= 0) {
        val old = result[i]
        val merged = fresh.recoverPayloadFrom(old)
        // A tombstone on any alias deletes the merged row, even if the incoming copy is not
        // deleted.
        val wasDeleted = old.deleted || fresh.deleted ||
          fresh.aliases.any { it in deleted }
        // Delivered and seen flags only move forward.
        result[i] = merged.copy(
          rowId = old.rowId,
          id = fresh.id.ifEmpty { old.id },
          taskId = fresh.taskId.ifEmpty { old.taskId },
          groupId = merged.groupId.ifEmpty { old.groupId },
          // A live merge keeps the time of a settled row that was matched by id.
          time = if (liveAt == null || protectedIndex < 0 || old.pending || old.time <= 0) {
            fresh.time.takeIf { it > 0 } ?: old.time
          } else old.time,
          // An edit is never reverted by an unedited copy of the same message.
          text = if (wasDeleted) "" else if (old.edited && !fresh.edited) old.text else merged.text.ifEmpty { old.text },
          files = if (wasDeleted) emptyList() else mergingAvailableFiles(merged.files, old.files),
          deleted = wasDeleted,
          edited = old.edited || fresh.edited,
          delivered = old.delivered || fresh.delivered,
          seen = old.seen || fresh.seen,
          reply = if (wasDeleted) null else fresh.reply ?: old.reply,
          reactions = if (wasDeleted) emptyMap() else fresh.reactions,
          recording = if (wasDeleted) null else fresh.recording ?: old.recording,
          retainedDeletedContent = if (wasDeleted) {
            // The first snapshot of deleted content is kept; later merges never overwrite it.
            old.retainedDeletedContent ?: fresh.retainedDeletedContent ?: old.deletedSnapshot()
          } else null,
          forwarded = fresh.forwarded || old.forwarded,
          forwardedFrom = fresh.forwardedFrom.ifBlank { old.forwardedFrom },
          transcription = if (wasDeleted) "" else fresh.transcription.ifBlank { old.transcription },
        )
      } else {
        val wasDeleted = fresh.aliases.any { it in deleted }
        result.add(
          if (wasDeleted) fresh.copy(
            text = "",
            files = emptyList(),
            deleted = true,
            reply = null,
            reactions = emptyMap(),
            recording = null,
            retainedDeletedContent = fresh.deletedSnapshot(),
          ) else fresh,
        )
        // Only newly added rows get an arrival time. Matched rows keep any earlier one.
        if (liveAt != null && !fresh.system && !fresh.deleted &&
          fresh.aliases.none { it in deleted }
        ) arrivals[fresh.rowId] = liveAt
      }
    }
    result = resolvedAlbums(result).sortedBy { it.time }.toMutableList()
    messages = result
    arrivalTimes = arrivals
  }

  /** Merges an older history page. On equal times, rows that were already
   * present sort after the rows of the page. */
  fun prependHistoryPage(incoming: List<Message>) {
    // Captured before merging, so ties in time can put page rows ahead of rows already shown.
    val existing = messages.map { it.rowId }.toSet()
    merge(incoming)
    messages = messages.sortedWith(
      compareBy<Message> { it.time }
        .thenBy { message -> message.rowId in existing },
    )
  }

  fun update(rowId: String, transform: (Message) -> Message) {
    messages = messages.map { if (it.rowId == rowId) transform(it) else it }
    // The pending album's source copy gets the same transform, so resolving the album does not
    // bring back stale content.
    outgoingAlbums[rowId]?.let { it.source = transform(it.source) }
  }
  fun tombstone(message: Message) {
    // A grouped deletion names one protocol key. Do not suppress its still-live
    // siblings merely because their key arrays overlap.
    deleted.addAll(
      if (message.groupId.isNotEmpty() && message.id != message.taskId) {
        // Only this fragment's id and row id are tombstoned.
        setOf(message.id, message.rowId)
      } else {
        message.aliases
      },
    )
    update(message.rowId) { it.copy(
      text = "",
      files = emptyList(),
      deleted = true,
      reply = null,
      reactions = emptyMap(),
      recording = null,
      retainedDeletedContent = it.deletedSnapshot(),
    ) }
  }

  /** Confirms the optimistic row [local] with its task and message id,
   * absorbing an echo that already arrived under one of those ids. */
  fun acknowledge(local: String, task: String, id: String) {
    outgoingAlbums[local]?.let { album ->
      // Own rows already carrying this task become buffered members of the
      // album instead of separate rows.
      if (album.task != task) album.historyAttempts = 0
      album.task = task
      List(messages.size) { it }
        .filter { index ->
          val message = messages[index]
          message.rowId != local && message.own && task.isNotBlank() &&
            message.taskId == task && message.id.isNotBlank() && message.id != task
        }
        .forEach { index ->
          val message = messages[index]
          album.members[message.id] = message
        }
      val absorbed = messages.filter { it.rowId != local && it.own && task.isNotBlank() &&
        it.taskId == task && it.id.isNotBlank() && it.id != task
      }.map { it.rowId }.toSet()
      // Rows absorbed as members leave the timeline. They come back as album pieces when the album
      // resolves.
      messages = messages.filterNot { it.rowId in absorbed }
      // The task is preferred as the row id, then the given id, then the existing one.
      val canonicalId = task.ifEmpty { id.ifEmpty { album.source.id } }
      album.source = album.source.copy(id = canonicalId, taskId = task, pending = false, failure = "")
      messages = messages.map { if (it.rowId == local) album.source else it }
      // The buffered members may already complete the album, so it can resolve here.
      messages = resolvedAlbums(messages).sortedBy { it.time }
      return
    }

    // Only an exact id or task alias shows that an echo is the same message as
    // the optimistic row.
    val optimistic = messages.firstOrNull { it.rowId == local } ?: return
    // A confirmed grouped fragment only updates its own optimistic row and
    // leaves the rows of its pending siblings alone.
    if (optimistic.groupId.isNotEmpty() && optimistic.id != optimistic.taskId) {
      update(local) { it.copy(taskId = task.ifEmpty { it.taskId }, pending = false, failure = "") }
      return
    }
    val existing = messages.firstOrNull { it.rowId != local &&
      (id.isNotEmpty() && it.aliases.contains(id) ||
        task.isNotEmpty() && it.aliases.contains(task))
    }
    // With no echo the comparison is against null and removes nothing.
    messages = messages.filterNot { it.rowId == existing?.rowId }
    // Once absorbed, the echo's own identity and content take precedence.
    val source = existing ?: optimistic
    val result = source.copy(
      id = if (id.isNotEmpty()) id else existing?.id ?: task.ifEmpty { optimistic.id },
      text = existing?.text?.ifEmpty { optimistic.text } ?: optimistic.text,
      taskId = task.ifEmpty { optimistic.taskId },
      rowId = local,
      files = if (existing?.deleted == true) emptyList() else mergingAvailableFiles(
        existing?.files.orEmpty(),
        optimistic.files,
      ),
      pending = false,
      failure = "",
      reply = existing?.reply ?: optimistic.reply,
    )
    update(local) { result }
  }

  /** Splits the first [count] files of [local] into single-file rows for the
   * accepted [tasks]; [acceptedBefore] numbers their row ids. */
  fun acceptedPrefix(local: String, count: Int, tasks: List<String>, acceptedBefore: Int) {
    // Splitting replaces the album, so its pending state and statuses are dropped first.
    abandonOutgoingAlbum(local)
    val original = messages.firstOrNull { it.rowId == local } ?: return
    merge(original.files.take(count).mapIndexed { index, file ->
      val task = tasks.getOrNull(index).orEmpty()
      // For example, local "r" with acceptedBefore 2 gives "r:accepted:2" for the first file.
      val accepted = "$local:accepted:${acceptedBefore + index}"
      original.copy(
        id = task.ifEmpty { accepted },
        text = if (index == 0) original.text else "",
        taskId = task,
        rowId = accepted,
        files = listOf(file),
        pending = false,
        failure = "",
        reply = if (index == 0) original.reply else null,
      )
    })
  }

  /** Splits a multi-file row into one row per task id, reusing echoes that
   * already arrived under those ids. */
  fun acknowledgeFiles(local: String, tasks: List<String>) {
    abandonOutgoingAlbum(local)
    val original = messages.firstOrNull { it.rowId == local } ?: return
    // With a task count that differs from the file count, or with a single file, the row is
    // confirmed as one message with the first task.
    if (tasks.size != original.files.size || tasks.size < 2) {
      acknowledge(local, tasks.firstOrNull().orEmpty(), "")
      return
    }
    val existing = messages.filter { it.rowId != local && it.aliases.intersect(tasks.toSet()).isNotEmpty() }
    // The original and its echoes are removed so that merge re-adds them as split rows.
    messages = messages.filterNot { it.rowId == local || it in existing }
    merge(tasks.mapIndexed { index, task ->
      val echo = existing.firstOrNull { task in it.aliases }
      val seedText = if (index == 0) original.text else ""
      (echo ?: original.copy(
        id = task,
        text = seedText,
        taskId = task,
        files = listOf(original.files[index]),
        groupId = "",
        reply = if (index == 0) original.reply else null,
      )).copy(
        text = echo?.text?.ifEmpty { seedText } ?: seedText,
        rowId = if (index == 0) local else "$local:$index",
        files = if (echo?.deleted == true) emptyList() else mergingAvailableFiles(
          echo?.files.orEmpty(),
          listOf(original.files[index]),
        ),
        pending = false,
        failure = "",
      )
    })
  }

  private data class PendingAlbum(
    var source: Message,
    var task: String = "",
    // Buffered fragments, keyed by their message id.
    val members: LinkedHashMap<String, Message> = linkedMapOf(),
    // History requests made for this album so far.
    var historyAttempts: Int = 0,
  )

  companion object {
    private const val OUTGOING_HISTORY_ATTEMPTS = 3
    /** Upper bound on the number of buffered album status maps. */
    private const val OUTGOING_TIMELINES = 100
  }
}

fun mergingAvailableFiles(incoming: List<MediaFile>, previous: List<MediaFile>): List<MediaFile> {
    if (incoming.isEmpty()) return previous
    // Lists of different sizes are not merged: the incoming list is taken as is.
    if (incoming.size != previous.size) return incoming
    return incoming.zip(previous).map { (file, old) ->
        // Files of the same media family (or same type and name) are merged pairwise.
        val sameFamily = (file.video && old.video) || (file.audio && old.audio) ||
                (file.image && old.image) || (file.type == old.type && file.name == old.name)
        if (!sameFamily) file else {
            val oldUsable = old.url.isNotBlank() && !old.expired()
            // A local "file:" URL from the previous list only wins when the incoming file has no
            // URL at all. An incoming expired remote URL is kept over it.
            val oldMoreDurable = oldUsable && (!old.url.startsWith("file:", true) || file.url.isBlank())
            // Fall back to the previous file when the incoming URL is blank or expired
            // and the previous one is still usable.
            val base = if ((file.url.isBlank() || file.expired()) && oldMoreDurable) old else file
            val note = base.isRound || (file.video && (file.videoNote || old.videoNote))
            // Zero or negative incoming duration and size values mean unknown, so the previous
            // values are kept.
            base.copy(duration = if (file.duration > 0) file.duration else old.duration,
                width = if (file.width > 0) file.width else old.width,
                height = if (file.height > 0) file.height else old.height,
                isRound = note, previewURL = file.previewURL.ifBlank {
                    // Preview order: incoming preview, then previous preview, then the previous
                    // local file URL if it differs from the chosen URL.
                    old.previewURL.ifBlank { old.url.takeIf { it.startsWith("file:", true) && it != base.url } ?: "" }
                })
        }
    }
}

fun groupedRows(messages: List<Message>, channel: Channel, unreadId: String?, showDeleted: Boolean = true): List<MessageRow> {
    val result = mutableListOf<MessageRow>()
    var nextIsUnread = false
    messages.forEach { message ->
        nextIsUnread = nextIsUnread || message.rowId == unreadId
        if (!showDeleted && message.deleted) return@forEach
        val previousRow = result.lastOrNull()
        val previous = previousRow?.members?.lastOrNull()
        // An empty or "0" groupId means the message has no group. A message at the unread boundary
        // always starts a new row.
        val joined = channel in setOf(Channel.TG, Channel.TGBOT, Channel.WZ) && previous != null && message.groupId.isNotEmpty() && message.groupId != "0" &&
                previous.groupId == message.groupId && previous.sender == message.sender && previous.own == message.own &&
                dateLabel(previous.time) == dateLabel(message.time) && message.profileId == previous.profileId && message.chatId == previous.chatId &&
                !message.deleted && !previous.deleted && !message.system && !previous.system && message.failure.isEmpty() &&
                previous.failure.isEmpty() && message.files.isNotEmpty() && previous.files.isNotEmpty() && message.type != "collection" &&
                previous.type != "collection" && !nextIsUnread
        // The row keeps the rowId of its first message.
        if (joined) result[result.lastIndex] = previousRow!!.copy(members = previousRow.members + message)
        else result += MessageRow(message.rowId, listOf(message))
        nextIsUnread = false
    }
    return result
}
