/*
 * Voice per learning language and speech rate, stored by SettingsStore under "tts".
 */
package education.poly.tutor.settings

data class TtsSettings(
    val voice_en: String = "",       // "" = no voice chosen
    val voice_zh: String = "",
    val speech_rate: Double = 0.9
)
