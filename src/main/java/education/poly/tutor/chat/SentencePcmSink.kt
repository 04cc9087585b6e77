/*
 * Audio output that PlaybackQueue plays each sentence's PCM through, signalling completion via
 * on_done.
 */
package education.poly.tutor.chat

interface SentencePcmSink {
    fun play(pcm: ByteArray, on_done: () -> Unit)
    fun stop()
}
