package education.poly.tutor.dayvideos

/** One caption line, with per-word timing. */
data class DayVideoTranscriptLine(
    val start_ms: Int,
    val end_ms: Int,
    val zh: String,
    val words: List<DayVideoTranscriptWord>,
)
