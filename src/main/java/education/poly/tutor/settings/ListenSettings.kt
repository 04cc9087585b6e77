package education.poly.tutor.settings

/** Listening playback settings; property names are kept in snake_case. */
data class ListenSettings(
    val combine_if_less_than_ms: Double = 2000.0,
    val padding_ms: Double = 250.0,
    val volume_change_duration_ms: Double = 500.0,
    val translation_volume: Double = 0.7,
    val playback_rate: Double = 0.9,
)
