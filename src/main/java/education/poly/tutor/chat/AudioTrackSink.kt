package education.poly.tutor.chat

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Handler
import android.os.Looper

/** Plays one sentence's PCM (24 kHz, 16-bit, mono) through an AudioTrack, and posts on_done
 *  on the main thread once the sentence's length has played. */
class AudioTrackSink : SentencePcmSink {
    private val handler = Handler(Looper.getMainLooper())
    private var track: AudioTrack? = null

    override fun play(pcm: ByteArray, on_done: () -> Unit) {
        stop()
        val created = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(PlaybackQueue.sample_rate)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build(),
            )
            .setTransferMode(AudioTrack.MODE_STATIC)
            .setBufferSizeInBytes(pcm.size)
            .build()
        created.write(pcm, 0, pcm.size)
        created.play()
        track = created
        // 16-bit samples: bytes / 2 samples over the sample rate.
        handler.postDelayed({
            stop()
            on_done()
        }, pcm.size / 2 * 1000L / PlaybackQueue.sample_rate)
    }

    override fun stop() {
        handler.removeCallbacksAndMessages(null)
        track?.release()
        track = null
    }
}
