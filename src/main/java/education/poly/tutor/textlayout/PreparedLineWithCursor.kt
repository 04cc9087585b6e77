/*
 * Pairs a prepared line with its own end time in milliseconds, which is required here while
 * PreparedLine's own end_ms is optional.
 */
package education.poly.tutor.textlayout

data class PreparedLineWithCursor(
    val prepared: PreparedLine,
    val end_ms: Int,
)
