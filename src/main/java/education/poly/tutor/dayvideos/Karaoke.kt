package education.poly.tutor.dayvideos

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
