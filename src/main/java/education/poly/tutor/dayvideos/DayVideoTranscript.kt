package education.poly.tutor.dayvideos

/** Full transcript of a day video. */
data class DayVideoTranscript(
    val version: Int,
    val lines: List<DayVideoTranscriptLine>,
)
