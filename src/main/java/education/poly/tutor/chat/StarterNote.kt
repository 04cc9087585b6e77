package education.poly.tutor.chat

// A starter note row, with localized title/content maps resolved against the
// learner's language.
class StarterNote private constructor(
    val id: String,
    val kind: Kind,
    val updated_at: String,
    private val title: Map<String, Any?>,
    private val content: Map<String, Any?>,
    private val assistant_opening: Any?,
) {
    // Which family this note belongs to, by id prefix: lessons (`lesson2/…`)
    // or follow-ups (`followup2/…`).
    enum class Kind(val prefix: String, val context_type: String) {
        lesson("lesson2/", "suggested_lesson"),
        follow_up("followup2/", "follow_up"),
    }

    /**
     * For example, id "lesson2/greetings" has kind lesson and slug "greetings".
     */
    val slug: String get() = id.removePrefix(kind.prefix)

    // Picks the entry for the given language, falling back to English, then "".
    private fun pick(key: String, map: Map<String, Any?>): String =
        map[key] as? String ?: map["en"] as? String ?: ""

    /**
     * Title and instructions use only the learning language; the mother language reaches only the
     * opening lines.
     */
    fun resolve(learning: String, mother: String?): ResolvedContent = ResolvedContent(
        title = pick(learning, title),
        instructions = pick(learning, content),
        opening_lines = StarterTask.opening_lines(assistant_opening, learning, mother),
    )

    data class ResolvedContent(
        val title: String,
        // Resolved from the note's `content` field.
        val instructions: String,
        val opening_lines: List<StarterTask.OpeningLine>,
    )

    companion object {
        // The id must start with a known prefix, or from_row returns null and the !! throws.
        fun fixture(
            id: String,
            title: Map<String, String>,
            content: Map<String, String> = mapOf("en" to "Talk it through warmly."),
            assistant_opening: List<Map<String, String>> = emptyList(),
            updated_at: String = "2026-08-26T00:00:00.000Z",
        ): StarterNote = from_row(
            mapOf(
                "id" to id,
                "title" to title,
                "content" to content,
                "assistant_opening" to assistant_opening,
                "updated_at" to updated_at,
            )
        )!!

        // Parse one note row; rows without an id or whose id matches no known
        // family are skipped.
        fun from_row(row: Map<String, Any?>): StarterNote? {
            val id = row["id"] as? String ?: return null
            // Takes the first matching prefix in declaration order; the two prefixes never
            // overlap.
            val kind = Kind.entries.firstOrNull { id.startsWith(it.prefix) } ?: return null
            return StarterNote(
                id = id,
                kind = kind,
                updated_at = row["updated_at"] as? String ?: "",
                title = row["title"] as? Map<String, Any?> ?: emptyMap(),
                content = row["content"] as? Map<String, Any?> ?: emptyMap(),
                assistant_opening = row["assistant_opening"],
            )
        }
    }
}
