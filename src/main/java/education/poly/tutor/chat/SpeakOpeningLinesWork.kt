/*
 * Speaks opening lines in order: each is synthesized and queued with its text on playback, then
 * the turn is marked done, stopping early whenever chat_id no longer equals minted.
 */
package education.poly.tutor.chat

import education.poly.tutor.audio.TtsSynth

internal class SpeakOpeningLinesWork(
    private val sentences: List<StarterTask.OpeningLine>,
    private val model: ChatShellModel,
    private val minted: String,
    private val voice: String?,
    private val speechRate: Double,
) {
    suspend fun run() {
        for (line in sentences) {
                if (model.chat_id != minted) return
                val synth = TtsSynth.synthesize(
                    text = line.text,
                    voice = voice,
                    speech_rate = speechRate,
                )
                // Rechecked since the chat can change during synthesis.
                if (model.chat_id != minted) return
                // Failed synthesis still queues the text, with empty audio.
                val pcm = synth?.pcm ?: ByteArray(0)
                model.playback.enqueue(sentence = line.text, pcm = pcm)
            }
            if (model.chat_id != minted) return
            model.tts_done_received = true
            model.is_llm_streaming = false
            // Finalize here only if playback is already idle.
            if (!model.playback.is_playing && model.playback.queued_count == 0) {
                model.finalize_assistant_turn()
            }
    }
}
