/*
 * Turns a loosely typed manifest row into a starter task and answers two questions about it: what
 * localized content to show for a learning language, native language and hour, and whether the
 * task should appear given the user's chats. resolve picks a time-of-day slot from time_variants
 * and falls back field by field to the top-level row, then from the learning language to "en",
 * then to an empty string. is_visible switches on recurrence and scans chat context entries for
 * references to this task's id. Instances come only from from_row; fixture builds a row and passes
 * it through from_row.
 */
package education.poly.tutor.chat

import java.util.Calendar

/**
 * Manifest-driven starter task. Data-only: all content is read from the manifest row.
 */
class StarterTask private constructor(
    val id: String,
    val icon: String,
    val recurrence: String,
    private val row: Map<String, Any?>,
) {
    data class OpeningLine(val text: String, val translation: String)

    data class ResolvedContent(
        val title: String,
        val subtitle: String,
        val seed_user_message: String,
        val opening_lines: List<OpeningLine>,
        val task_instructions: String,
    )

    /** Minimal view of a chat: its creation timestamp and its context entries. */
    data class ChatRef(
        val created_at: String,
        val context: List<Map<String, Any?>>,
    )

    fun resolve(learning: String, mother: String?, hour: Int): ResolvedContent {
        /**
         * Example: hour 9 maps to "morning", so a title under time_variants.morning replaces the
         * row's title, while keys absent from that slot still come from the row.
         */
        val slot = row["time_variants"]?.let { it as? Map<*, *> }?.get(period_for_hour(hour))
            ?.let { it as? Map<*, *> }
        /**
         * A slot value that is present wins outright. If the slot title is {en: "Hi"} and the
         * learning language is "es", pick returns "Hi" even when the row's own title has an "es"
         * entry.
         */
        fun field(key: String) = slot?.get(key) ?: row[key]
        fun pick(key: String): String {
            val value = field(key) as? Map<*, *> ?: return ""
            return (value[learning] as? String) ?: (value["en"] as? String) ?: ""
        }
        return ResolvedContent(
            title = pick("title"),
            subtitle = pick("subtitle"),
            seed_user_message = pick("seed_user_message"),
            opening_lines = opening_lines(field("assistant_opening"), learning, mother),
            task_instructions = pick("task_instructions"),
        )
    }

    /**
     * "task" entries match by slug. The other kind of entry matches only when its type is one of
     * legacy_task_types and that type string equals this task's id.
     */
    private fun chat_references_me(chat: ChatRef): Boolean {
        for (item in chat.context) {
            val type = item["type"] as? String ?: continue
            if (type == "task") {
                if ((item["slug"] as? String) == id) return true
            } else if (type in legacy_task_types && type == id) {
                return true
            }
        }
        return false
    }

    fun is_visible(chats: List<ChatRef>, now_ms: Long = System.currentTimeMillis()): Boolean {
        when (recurrence) {
            "always" -> return true
            "once" -> {
                // The chat-count cutoff ignores which tasks the chats used. Nine unrelated chats
                // leave the task visible, and ten hide it.
                if (chats.size >= once_hide_at_chat_count) return false
                return chats.none { chat_references_me(it) }
            }
            else -> {
                // Any other recurrence hides the task for the rest of the day once a chat used it.
                val calendar = Calendar.getInstance()
                return chats.none { chat ->
                    if (!chat_references_me(chat)) return@none false
                    // A chat whose timestamp does not parse is not counted, so it cannot hide the
                    // task.
                    val created = parse_chat_timestamp(chat.created_at) ?: return@none false
                    is_same_local_day(created, now_ms, calendar)
                }
            }
        }
    }

    /**
     * Compares year and day-of-year in the calendar's zone, and overwrites the calendar's time as
     * a side effect.
     */
    private fun is_same_local_day(a_ms: Long, b_ms: Long, calendar: Calendar): Boolean {
        calendar.timeInMillis = a_ms
        val year = calendar.get(Calendar.YEAR)
        val day = calendar.get(Calendar.DAY_OF_YEAR)
        calendar.timeInMillis = b_ms
        return year == calendar.get(Calendar.YEAR) && day == calendar.get(Calendar.DAY_OF_YEAR)
    }

    companion object {
        const val once_hide_at_chat_count = 10
        val legacy_task_types = setOf("getting_to_know_student", "tell_me_about_your_day")
        val hidden_home_slugs = setOf("photo_story")

        fun from_row(row: Map<String, Any?>): StarterTask? {
            // Returns null when the id is missing, not a string, or empty. A missing icon becomes
            // "", and a missing recurrence becomes "always".
            val id = row["id"] as? String ?: return null
            if (id.isEmpty()) return null
            return StarterTask(
                id = id,
                icon = row["icon"] as? String ?: "",
                recurrence = row["recurrence"] as? String ?: "always",
                row = row,
            )
        }

        fun fixture(
            id: String,
            icon: String = "Sparkles",
            recurrence: String = "always",
            title: Map<String, String>,
            subtitle: Map<String, String> = emptyMap(),
            seed_user_message: Map<String, String> = mapOf("en" to "Let's begin."),
            assistant_opening: List<Map<String, String>> = emptyList(),
            task_instructions: Map<String, String> = mapOf("en" to "Chat warmly."),
            time_variants: Map<String, Any?>? = null,
        ): StarterTask {
            val map = mutableMapOf<String, Any?>(
                "id" to id,
                "icon" to icon,
                "recurrence" to recurrence,
                "title" to title,
                "subtitle" to subtitle,
                "seed_user_message" to seed_user_message,
                "assistant_opening" to assistant_opening,
                "task_instructions" to task_instructions,
            )
            if (time_variants != null) map["time_variants"] = time_variants
            // from_row returns null here only for an empty id, so fixture("") throws
            // NullPointerException.
            return from_row(map)!!
        }

        /**
         * Hours 0–10 map to morning, 11–15 to midday, and 16 and above to evening. Negative hours
         * fall into morning.
         */
        fun period_for_hour(hour: Int): String =
            when {
                hour < 11 -> "morning"
                hour < 16 -> "midday"
                else -> "evening"
            }

        fun prepared_chat_virtual_user_message(learning: String): String =
            if (learning == "en") "Let's begin." else "我们开始吧。"

        fun opening_lines(raw: Any?, learning: String, mother: String?): List<OpeningLine> {
            // Accepts a list of maps or a single map. Non-map list elements are dropped, and any
            // other input yields an empty list.
            val entries: List<Map<String, Any?>> = when (raw) {
                is List<*> -> raw.mapNotNull { it as? Map<String, Any?> }
                is Map<*, *> -> listOf(raw as Map<String, Any?>)
                else -> return emptyList()
            }
            return entries.mapNotNull { entry ->
                val text = ((entry[learning] as? String) ?: (entry["en"] as? String) ?: "").trim()
                if (text.isEmpty()) return@mapNotNull null
                val translation =
                    if (mother != null && mother != learning) (entry[mother] as? String)?.trim().orEmpty() else ""
                OpeningLine(text, translation)
            }
        }
    }
}
