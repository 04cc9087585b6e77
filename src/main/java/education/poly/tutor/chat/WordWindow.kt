package education.poly.tutor.chat

/// One word's highlight window, in ms.
data class WordWindow(
    val start_ms: Double,
    val active_until_ms: Double,
    val prev_start_ms: Double,
)
