package education.poly.tutor.dayvideos

import java.util.Calendar

// The karaoke logic is pure: given the transcript and the current playback position it
// returns what the panel should render. The caller samples the position.

object Karaoke {
   /**
    * Lines and words become active [lead_ms] before they start. A line stays shown for
    * [linger_ms] after it ends; the last line stays shown.
    */
   const val lead_ms = 300
   const val linger_ms = 800

   /** The line to render at [current_ms]; null when no line is current. */
   fun current_line(lines: List<DayVideoTranscriptLine>, current_ms: Int): DayVideoTranscriptLine? {
      var line: DayVideoTranscriptLine? = null
      // Lines are in playback order: stop at the first one that hasn't started yet.
      for (candidate in lines) {
         // With a 300 ms lead, a line starting at 1000 becomes current at 700.
         if (candidate.start_ms - lead_ms > current_ms) break
         line = candidate
      }
      // Null for an empty list, or when the position is still before the first line's lead.
      if (line == null) return null
      // The last line never expires. Any other line ending at 5000 stays until 5799, unless a
      // later line's lead starts first.
      return if (line == lines.last()) line
      else line.takeIf { current_ms < it.end_ms + linger_ms }
   }

   /** Whether [word] is being spoken at [current_ms], counting the lead. */
   fun is_active(word: DayVideoTranscriptWord, current_ms: Int): Boolean =
      current_ms + lead_ms >= word.start_ms && current_ms < word.end_ms
}

/**
 * Indexed by month - 1, and the same for english_months.
 */
private val chinese_months = listOf("一月", "二月", "三月", "四月", "五月", "六月", "七月", "八月", "九月", "十月", "十一月", "十二月")
private val english_months = listOf(
   "January", "February", "March", "April", "May", "June",
   "July", "August", "September", "October", "November", "December",
)

/**
 * Month name in English for "en", in Chinese otherwise; the year is added when it isn't the
 * current one. Returns [iso] unchanged when it has no valid month.
 */
fun month_label(iso: String, locale: String = "zh-CN"): String {
   // An unparsable year becomes 0 and is shown like the current year, without a year.
   val year = iso.take(4).toIntOrNull() ?: 0
   // Expects the "YYYY-MM" layout, with the month at characters 5–6.
   val month = iso.drop(5).take(2).toIntOrNull() ?: 0
   if (month !in 1..12) return iso
   // The current year comes from the device clock and time zone.
   val now_year = Calendar.getInstance().get(Calendar.YEAR)
   return if (locale == "en") {
      val name = english_months[month - 1]
      if (year == now_year || year == 0) name else "$name $year"
   } else {
      val name = chinese_months[month - 1]
      if (year == now_year || year == 0) name else "${year}年$name"
   }
}

/** Day-of-month badge, with a "日" suffix unless the locale is "en"; empty without a valid day. */
fun day_badge(iso: String, locale: String = "zh-CN"): String {
   // Characters 8–9 hold the day. Only a zero or unparsable day gives an empty badge.
   val day = iso.drop(8).take(2).toIntOrNull() ?: 0
   if (day <= 0) return ""
   return if (locale == "en") "$day" else "${day}日"
}
