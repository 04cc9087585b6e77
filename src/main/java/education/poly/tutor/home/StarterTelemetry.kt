package education.poly.tutor.home

import education.poly.tutor.chat.StarterNote
import education.poly.tutor.db.DbError

/**
 * Pure mapping for the starters funnel: starter kinds to telemetry attributes.
 * Nothing here emits events.
 */
object StarterTelemetry {
    // Settle time before the shown starters are reported.
    const val shown_settle_ms = 1_500L
    const val starters_shown = "home_starters_shown"
    const val starter_opened = "home_starter_opened"
    const val starter_dismissed = "home_starter_dismissed"
    // Stamping a note as opened or dismissed failed.
    const val note_stamp_failed = "starter_note_stamp_failed"
    // Loading the starter notes failed.
    const val notes_load_failed = "starter_notes_load_failed"

    /**
     * Any note kind other than follow_up is reported as lesson, including kinds added later.
     */
    fun kind_of(starter: HomeStarter): Kind =
        when (starter) {
            is HomeStarter.Task -> Kind.task
            is HomeStarter.Note ->
                if (starter.note.kind == StarterNote.Kind.follow_up) Kind.follow_up else Kind.lesson
        }

    fun load_failed_context(error: Throwable): Map<String, Any> = failure_context(error)

    fun stamp_failed_context(
        action: StampAction,
        error: Throwable
    ): Map<String, Any> = failure_context(error) + mapOf("action" to action.name)

    fun failure_context(error: Throwable): Map<String, Any> =
        buildMap {
            put("error_class", error_class(error))
            // The db_code key is left out, not set to null, when the error is not a DbError or has
            // no code.
            db_code(error)?.let { put("db_code", it) }
        }

    // The real throwable class, not the DbError wrapper.
    fun error_class(error: Throwable): String = (error as? DbError)?.cause?.javaClass?.simpleName ?: error.javaClass.simpleName

    /**
     * Null for any error that is not a DbError.
     */
    fun db_code(error: Throwable): Int? = (error as? DbError)?.code

    // How many starters surfaced, split by kind, next to the candidate counts.
    // No note or chat ids are included.
    fun shown_context(
        starters: List<HomeStarter>,
        candidates: Candidates
    ): Map<String, Any> {
        // Example: showing a task and a lesson with candidates 3,1,2 gives count 2, tasks_shown 1,
        // follow_ups_shown 0, lessons_shown 1.
        val kinds = starters.map(StarterTelemetry::kind_of)
        return mapOf(
            "count" to starters.size,
            "tasks_shown" to kinds.count { it == Kind.task },
            "follow_ups_shown" to kinds.count { it == Kind.follow_up },
            "lessons_shown" to kinds.count { it == Kind.lesson },
            "task_candidates" to candidates.tasks,
            "follow_up_candidates" to candidates.follow_ups,
            "lesson_candidates" to candidates.lessons
        )
    }

    // Changes only when the shown kinds or the candidate counts change.
    fun shown_signature(
        starters: List<HomeStarter>,
        candidates: Candidates
    ): String =
        starters.joinToString(",") { kind_of(it).name } +
            "|${candidates.tasks},${candidates.follow_ups},${candidates.lessons}"

    fun starter_context(
        starter: HomeStarter,
        position: Int,
        count: Int
    ): Map<String, Any> {
        val kind = kind_of(starter)
        return mapOf("kind" to kind.name, "source" to kind.source, "position" to position, "count" to count)
    }

    // Tasks are admin-sourced; follow-ups and lessons are dream-sourced.
    enum class Kind {
        task,
        follow_up,
        lesson;

        /**
         * Sent as the source attribute by starter_context.
         */
        val source: String get() = if (this == task) "admin" else "dream"
    }

    /**
     * The constant's name is sent as the action value, so renaming a constant changes the reported
     * value.
     */
    enum class StampAction { opened, dismissed }

    // Candidate counts per kind, reported alongside the shown starters.
    data class Candidates(
        val tasks: Int,
        val follow_ups: Int,
        val lessons: Int
    )
}
