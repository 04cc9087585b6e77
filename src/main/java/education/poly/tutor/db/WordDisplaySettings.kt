/*
 * Holds the display toggles and em-based font sizes for a word. `prep` passes only the
 * pronunciation and definition flags on to layout preparation.
 */
package education.poly.tutor.db

import education.poly.tutor.textlayout.PrepSettings

/**
 * Per-word display settings.
 */
data class WordDisplaySettings(
    val show_translation: Boolean    = true,
    val show_definition: Boolean      = true,
    /// `defaults` turns this off for English learners.
    val show_pronunciation: Boolean   = true,
    val font_size_learning_em: Double    = 1.5,
    val font_size_pronunciation_em: Double = 0.8,
    val font_size_definition_em: Double   = 1.0,
) {
    val prep: PrepSettings
        get() = PrepSettings(show_pronunciation, show_definition)

    companion object {
        // For example, defaults("en") gives show_pronunciation = false, while "zh" or any other
        // code keeps it true; all other fields keep their constructor defaults.
        fun defaults(learning: String): WordDisplaySettings = WordDisplaySettings(
            show_pronunciation = (learning != "en"),
        )
    }
}
