package education.poly.tutor.chat

// Persists a snapshot of an assistant reply: inserts the message row under the given line id when
// `insert` is set, otherwise updates that row's lines. Snapshot PCM bytes are persisted as sentence
// audio first.
internal class PersistAssistantProgressWork(
    private val snapshot: List<MutableMap<String, Any?>>,
    private val snapshotPcms: List<ByteArray?>,
    private val model: ChatShellModel,
    private val lineId: String,
    private val insert: Boolean,
) {
    suspend operator fun invoke(chatId: String) {
        // persist any snapshot-time PCM bytes under (chat_id, line_id, sentence_index).
        run {
            var i = 0
            while (i < snapshotPcms.size) {
                val pcm = snapshotPcms[i]
                // Only lines still lacking an audio ref get their PCM persisted; PCM entries past
                // the snapshot's end are ignored.
                if (pcm != null && i < snapshot.size && ((snapshot.get(i)["a"] as? String) ?: "").length <= 0) {
                    // A null ref leaves the line without audio.
                    model.sentence_audio.persist(pcm, chatId, lineId, i)?.let { ref ->
                        snapshot.get(i)["a"] = ref
                    }
                }
                i += 1
            }
        }
        if (insert) {
            model.chat_store.append_message(chatId, "assistant", snapshot, id = lineId)
        } else {
            model.chat_store.update_message_lines(lineId, snapshot)
        }
        // mirror the durable refs into pending_assistant_lines only if this is the in-flight turn.
        if (model.pending_assistant_line_id == lineId) {
            for ((i, line) in snapshot.withIndex()) {
                // Pending lines may be fewer than the snapshot's; extra indices are skipped.
                if (i < model.pending_assistant_lines.size) {
                    val ref = line["a"] ?: continue
                    model.pending_assistant_lines.get(i).put("a", ref)
                }
            }
        }
        // mirror the refs onto the matching timeline line, bumping its revision when any was filled in.
        val idx = model.lines.indexOfFirst { it.id == lineId }
        if (idx < 0) return
        val merged = model.lines.get(idx).message_lines.toMutableList()
        var changed = false
        // Only empty refs are filled, so a ref already on the timeline is never overwritten.
        for (i in merged.indices) {
            val ref = snapshot.getOrNull(i)?.get("a") as? String ?: continue
            val cur = merged[i]["a"] as? String ?: ""
            if (cur.isEmpty()) {
                val copy = merged[i].toMutableMap()
                copy["a"] = ref
                merged[i] = copy
                changed = true
            }
        }
        if (changed) {
            // The line is replaced by a copy with a higher revision, e.g. 3 becomes 4, so the
            // change is visible.
            model.lines[idx] = model.lines.get(idx).copy(message_lines = merged, revision = model.lines.get(idx).revision + 1)
        }
    }
}
