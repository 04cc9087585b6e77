package education.poly.tutor.home

import education.poly.tutor.chat.StarterNote
import education.poly.tutor.chat.StarterTask

/**
 * One tile in the home screen's starter row: either a starter note or a starter task.
 *
 * Built by [select_home_starters].
 */
sealed interface HomeStarter {
    val key: String

    data class Note(val note: StarterNote) : HomeStarter {
        override val key: String get() = note.id
    }

    data class Task(val task: StarterTask) : HomeStarter {
        /**
         * The prefix keeps a task key apart from a note key that has the same id.
         */
        override val key: String get() = "task:${task.id}"
    }

    companion object {
        /** Starter row cap. */
        const val cap = 8
    }
}
