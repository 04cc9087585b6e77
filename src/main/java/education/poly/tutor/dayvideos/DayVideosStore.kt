package education.poly.tutor.dayvideos

import android.util.Log
import education.poly.tutor.db.Database
import education.poly.tutor.db.DbQueue
import education.poly.tutor.db.UserDb
import education.poly.tutor.db.iso_now
import org.json.JSONObject

/**
 * Read/stamp access to the day_videos table. The only local mutations are the one-way seen_at
 * stamp in [stamp_seen] and the delete tombstone in [dismiss].
 *
 * The database handle is fetched once at the top of each suspend fn.
 */
class DayVideosStore(
   private val get_db: () -> Database?,
   private val request_sync: suspend (List<String>) -> Unit,
) {
   /** Newest first. */
   suspend fun all(): List<DayVideoRow> {
      // With no database the result is empty, the same as on a failed query.
      val db = get_db() ?: return emptyList()
      return try {
         DbQueue.run {
            db.query(
               """
          SELECT id, chat_id, status, title, duration_ms, error, seen_at,
            created_at, clean_video_path, transcript
          FROM day_videos
          ORDER BY created_at DESC
          """,
            )
         }.mapNotNull { row ->
            val title = row["title"] as? String
            // title is stored as JSON ({en, zh}); an unparsable title leaves both null.
            val titles = title?.let {
               try {
                  val o = JSONObject(it)
                  // optString gives "" for a missing key, so missing and empty both map to null.
                  // For example, {"en":"Park"} gives ("Park", null).
                  o.optString("en").ifEmpty { null } to o.optString("zh").ifEmpty { null }
               } catch (_: Exception) { null to null }
            }
            // Rows without a string id are dropped. Other missing fields fall back: status to
            // "failed", chat_id and created_at to "".
            DayVideoRow(
               id             = row["id"] as? String ?: return@mapNotNull null,
               chat_id        = row["chat_id"] as? String ?: "",
               status         = row["status"] as? String ?: "failed",
               title_en       = titles?.first,
               title_zh       = titles?.second,
               duration_ms    = (row["duration_ms"] as? Long)?.toInt(),
               error          = row["error"] as? String,
               seen_at        = row["seen_at"] as? String,
               created_at     = row["created_at"] as? String ?: "",
               has_clean_variant = !(row["clean_video_path"] as? String).isNullOrEmpty(),
               transcript_json  = row["transcript"] as? String,
            )
         }
      } catch (e: Exception) {
         // Callers can't tell a failed read from an empty table.
         Log.w("DayVideos", "all failed", e)
         emptyList()
      }
   }

   /**
    * One-way seen_at stamp: sets the timestamp only when it is currently NULL, so repeat opens and
    * replays never overwrite the first-opened time. dirty = 1 marks the row for sync.
    */
   suspend fun stamp_seen(id: String): Unit {
      val db = get_db() ?: return
      // seen_at and updated_at get the same timestamp.
      val now = iso_now()
      try {
         DbQueue.run {
            db.execute(
               "UPDATE day_videos SET seen_at = ?, updated_at = ?, dirty = 1 WHERE id = ? AND seen_at IS NULL",
               listOf(now, now, id),
            )
         }
         // The notify and sync request run even when the row was already seen and nothing was
         // updated.
         UserDb.notify_tables_changed(setOf("day_videos"))
         request_sync(listOf("day_videos"))
      } catch (e: Exception) {
         Log.w("DayVideos", "stamp_seen failed", e)
      }
   }

   /** Removes a (failed) video by writing its tombstone into `deletes`; the sync pushes it. */
   suspend fun dismiss(id: String) {
      val db = get_db() ?: return
      try {
         DbQueue.run {
            db.execute("INSERT OR REPLACE INTO deletes (table_name, id) VALUES ('day_videos', ?)", listOf(id))
         }
         UserDb.notify_tables_changed(setOf("day_videos"))
         request_sync(listOf("day_videos"))
      } catch (e: Exception) {
         Log.w("DayVideos", "dismiss failed", e)
      }
   }
}

/** Groups consecutive rows with the same month label into sections, keeping input order. */
fun day_video_month_sections(rows: List<DayVideoRow>, locale: String = "zh-CN"): List<DayVideoMonthSection> {
   val sections = mutableListOf<DayVideoMonthSection>()
   for (row in rows) {
      val label = month_label(row.created_at, locale)
      val last = sections.lastOrNull()
      // Only the last section is compared, so rows must already be grouped by month. Months
      // ordered Mar, Feb, Mar give three sections.
      if (last?.label == label) {
         sections[sections.lastIndex] = last.copy(videos = last.videos + row)
      } else {
         sections.add(DayVideoMonthSection(label, mutableListOf(row)))
      }
   }
   return sections
}
