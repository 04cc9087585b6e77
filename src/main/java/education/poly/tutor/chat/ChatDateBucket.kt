/*
 * Closed set of chat-history date groups: today, yesterday, a recent weekday, a week span, or a
 * calendar month.
 */
package education.poly.tutor.chat

sealed class ChatDateBucket {
    object Today : ChatDateBucket()
    object Yesterday : ChatDateBucket()
    data class Weekday(val day_start_ms: Long) : ChatDateBucket()
    data class Week(val start_ms: Long, val end_ms: Long) : ChatDateBucket()
    data class Month(val year: Int, val month: Int) : ChatDateBucket()
}
