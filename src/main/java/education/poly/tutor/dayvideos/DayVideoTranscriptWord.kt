/*
 * One word of a caption line with its start and end times.
 */
package education.poly.tutor.dayvideos

data class DayVideoTranscriptWord(
    val text: String,
    val start_ms: Int,
    val end_ms: Int,
)
