/*
 * Lists starter notes from the wiki_notes table and records when one is opened or dismissed.
 * available() returns lesson2/ and followup2/ rows that are neither opened nor dismissed, newest
 * first, so stamping either column removes a note from that list. A stamp also marks the row
 * dirty, announces the wiki_notes change and asks for a notes sync. Errors are logged and tracked,
 * giving an empty list or no effect.
 */
package education.poly.tutor.chat

import android.util.Log
import education.poly.tutor.Telemetry
import education.poly.tutor.db.Database
import education.poly.tutor.db.DbQueue
import education.poly.tutor.db.JsonColumns
import education.poly.tutor.db.UserDb
import education.poly.tutor.db.iso_now
import education.poly.tutor.home.StarterTelemetry

class StarterNotesStore(
  private val get_db: () -> Database?,
  private val request_sync: suspend (List<String>) -> Unit,
) {
  suspend fun available(): List<StarterNote> {
    // Without a database the result is empty, and no telemetry is sent.
    val db = get_db() ?: return emptyList()
    return try {
      DbQueue.run {
        db.query(
          """
          SELECT id, title, content, assistant_opening, updated_at
          FROM wiki_notes
          WHERE (id LIKE 'lesson2/%' OR id LIKE 'followup2/%')
            AND dismissed_at IS NULL AND opened_at IS NULL
          ORDER BY updated_at DESC
          """
        )
      }
        .map { it.toMutableMap() }
        .mapNotNull { row ->
          JsonColumns.parse_row("wiki_notes", row)
          // parse_row gets the mutable copy and its return value is ignored; rows for which
          // from_row returns null are dropped.
          StarterNote.from_row(row)
        }
    } catch (e: Exception) {
      rethrow_if_cancellation(e)
      Log.w("StarterNotes", "available failed", e)
      Telemetry.track("starter_notes_load_failed", "error", StarterTelemetry.load_failed_context(e))
      emptyList()
    }
  }

  suspend fun mark_opened(id: String) = stamp("opened_at", StarterTelemetry.StampAction.opened, id)

  suspend fun dismiss(id: String) = stamp("dismissed_at", StarterTelemetry.StampAction.dismissed, id)

  private suspend fun stamp(column: String, action: StarterTelemetry.StampAction, id: String) {
    // Without a database the stamp is skipped, with no notification or sync.
    val db = get_db() ?: return
    val now = iso_now()
    try {
      DbQueue.run {
        // The IS NULL guard keeps the first stamp; later calls match no rows.
        db.execute(
          "UPDATE wiki_notes SET $column = ?, updated_at = ?, dirty = 1 WHERE id = ? AND $column IS NULL",
          listOf(now, now, id),
        )
      }
      // Runs after any update that does not throw, even when the IS NULL guard matched no rows.
      UserDb.notify_tables_changed(setOf("wiki_notes"))
      request_sync(listOf("notes"))
    } catch (e: Exception) {
      rethrow_if_cancellation(e)
      Log.w("StarterNotes", "$column failed", e)
      Telemetry.track("starter_note_stamp_failed", "warn", StarterTelemetry.stamp_failed_context(action, e))
    }
  }
}
