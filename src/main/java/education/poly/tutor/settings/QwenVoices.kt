package education.poly.tutor.settings

/**
 * Static catalogue of Qwen TTS voices that can be picked in settings.
 * `id` is the stored voice value and carries the "qwen:" prefix.
 */
object QwenVoices {
    data class Voice(val id: String, val display: String, val description_key: String)

    /**
     * The first entry is default_en; keep them in step when editing either.
     */
    val en_voices: List<Voice> = listOf(
        Voice("qwen:loongeva_v3.6", "Eva", "voice_eva_desc"),
        Voice("qwen:longanfengyue", "Faye", "voice_faye_desc"),
        Voice("qwen:loongmary",     "Mary",  "voice_mary_desc"),
        Voice("qwen:loongjohn",    "John",  "voice_john_desc"),
    )

    /**
     * The first entry is default_zh; keep them in step when editing either.
     */
    val zh_voices: List<Voice> = listOf(
        Voice("qwen:Ethan",  "Ethan",  "voice_ethan_desc"),
        Voice("qwen:Cherry", "Cherry", "voice_cherry_desc"),
        Voice("qwen:Serena", "Serena", "voice_serena_desc"),
        Voice("qwen:Moon",   "Moon",   "voice_moon_desc"),
    )

    /** Default voice for English output. */
    const val default_en = "qwen:loongeva_v3.6"

    /** Default voice for Chinese output. */
    const val default_zh = "qwen:Ethan"
}
