package education.poly.tutor.audio

/**
 * All durations are in milliseconds. Only first_audio_offset_ms may be null.
 */
class TakeStats(
    /** ms from press to the start call returning. */
    val press_to_start_returned_ms: Double,
    /** ms from press to the first audio chunk arriving. */
    val press_to_first_chunk_ms: Double,
    /** ms from playback start to the first audio. */
    val first_audio_offset_ms: Double?,
    /** Total duration. */
    val duration_ms: Double,
)
