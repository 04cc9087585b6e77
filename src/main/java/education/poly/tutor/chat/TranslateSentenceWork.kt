/*
 * Translates one sentence from the learning language into the mother language and writes the
 * result into up to two places: the in-flight pending assistant lines and the chat line with the
 * matching id. Each write happens only if the target slot still holds the same source text and has
 * no translation yet, so stale or duplicate results are dropped.
 */
package education.poly.tutor.chat

internal class TranslateSentenceWork(
    private val text: String,
    private val learning: String,
    private val mother: String,
    private val model: ChatShellModel,
    private val lineId: String,
    private val pendingIndex: Int,
    private val messageLineIndex: Int,
) {
    suspend fun run() {
        // A null translation ends the work with no changes.
        val translated = TranslateApi.translate(text, learning, mother) ?: return
        // Apply to in-flight pending lines.
            if (model.pending_assistant_line_id == lineId) {
                if (pendingIndex in model.pending_assistant_lines.indices) {
                    val pair = model.pending_assistant_lines[pendingIndex]
                    if (pair[learning] as? String == text && pair[mother] == null) {
                        model.pending_assistant_lines[pendingIndex][mother] = translated
                        model.persist_assistant_progress()
                    }
                }
            }

            // Apply to messages.
            val i = model.lines.indexOfFirst { it.id == lineId }
            if (i >= 0) {
                if (messageLineIndex in model.lines[i].message_lines.indices) {
                    val pair = model.lines[i].message_lines[messageLineIndex]
                    if (pair[learning] as? String == text && pair[mother] == null) {
                        // Builds a new list, a new map and a copy with revision raised by one
                        // rather than editing in place, so the replaced line differs from the old
                        // one.
                        val newPairs = model.lines[i].message_lines.toMutableList()
                        val translatedPair = newPairs[messageLineIndex].toMutableMap()
                        translatedPair[mother] = translated
                        newPairs[messageLineIndex] = translatedPair
                        model.lines[i] = model.lines[i].copy(
                            message_lines = newPairs,
                            revision = model.lines[i].revision + 1,
                        )
                        // Persist here only once the line is no longer pending.
                        if (model.pending_assistant_line_id != lineId) {
                            // Snapshot taken now so the queued store update writes these lines
                            // even if model.lines changes before it runs.
                            val updated = model.lines[i].message_lines
                            model.enqueue_persist { _ ->
                                model.chat_store.update_message_lines(lineId, updated)
                            }
                        }
                    }
                }
            }
    }
}
