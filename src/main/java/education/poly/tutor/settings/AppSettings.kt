package education.poly.tutor.settings

/** Top-level settings grouping word, TTS and listening settings. */
data class AppSettings(
    val word: WordSettings = WordSettings(),
    val tts: TtsSettings = TtsSettings(),
    val listen: ListenSettings = ListenSettings(),
)
