package education.poly.tutor.settings

/** Display and playback preferences for words. */
data class WordSettings(
    val show_translation: Boolean = true,
    val show_definition: Boolean = true,
    val show_pronunciation: Boolean = true,
    val autoplay_audio: Boolean = true,
    val font_size_learning_em: Double = 1.5,
    val font_size_pronunciation_em: Double = 0.8,
    val font_size_definition_em: Double = 1.0,
    val font_size_known_em: Double = 1.0
)
