package education.poly.tutor.chat

import education.poly.tutor.textlayout.LineLayoutResult
import education.poly.tutor.textlayout.PreparedLineWords

/** A transcript row's immutable render payload. */
class ResolvedChatLine(
    val prepared: PreparedLineWords? = null,
    val layout: LineLayoutResult? = null,
    val plain_text: String? = null,
    val translation: String? = null,
)
