/*
 * Turns one text into raw PCM over a fresh WebSocket to the region's API base. The call sends a
 * single speak request and collects base64 audio frames until the server reports completion. The
 * suspend function bridges OkHttp listener callbacks into a coroutine, and a shared resumed flag
 * lets only the first of done, error, failure or close resume it. The whole exchange is bounded by
 * timeout_s, and coroutine cancellation cancels the socket. A null result covers blank text, a
 * missing token, timeout, server error, transport failure and empty audio.
 */
package education.poly.tutor.audio

import android.util.Base64
import android.util.Log
import education.poly.tutor.Http
import education.poly.tutor.RegionConfig
import education.poly.tutor.auth.AuthStore
import java.io.ByteArrayOutputStream
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * Stateless one-shot TTS synthesis over the `/api/tts-ws` speak protocol.
 *
 * Opens a per-call WebSocket, sends a single `speak` action, collects base64 audio
 * chunks until `audio_done`, and returns the concatenated raw PCM.
 */
object TtsSynth {
    /**
     * duration_ms is taken from the audio_done message and is 0.0 when that message has no
     * duration.
     */
    data class SynthResult(
        /** Raw PCM as received from the server. */
        val pcm: ByteArray,
        val duration_ms: Double,
    )

    /**
     * Converted to 30000 ms for withTimeoutOrNull.
     */
    const val timeout_s = 30.0

    /**
     * Synthesize `text` to PCM. Returns null on timeout, transport error, or empty audio.
     */
    suspend fun synthesize(
        text: String,
        voice: String?,
        speech_rate: Double,
    ): SynthResult? {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return null
        // Blank text or no signed-in token returns null before any network work.
        val token = AuthStore.current?.token ?: return null

        val wsBase = RegionConfig.current.api_base
            .replace("https://", "wss://")
            .replace("http://", "ws://")

        val speakMsg = JSONObject().apply {
            put("type", "speak")
            // Each socket carries exactly one request, so the request id is fixed.
            put("request_id", "r0")
            put("text", trimmed)
            put("speech_rate", speech_rate)
            // The voice key is sent only for a non-empty voice.
            if (!voice.isNullOrEmpty()) put("voice", voice)
        }

        // On expiry this yields null, and the cancellation reaches invokeOnCancellation below,
        // which cancels the socket.
        return withTimeoutOrNull((timeout_s * 1000).toLong()) {
            suspendCancellableCoroutine { cont ->
                val collector = ByteArrayOutputStream()
                val request = Request.Builder()
                    .url("${wsBase}/api/tts-ws")
                    .header("Sec-WebSocket-Protocol", "jwt-$token")
                    .build()
                // Resuming a continuation twice throws. Without this flag, the onClosed that
                // follows the close in audio_done or error would resume a second time.
                var resumed = false

                val ws = Http.client.newWebSocket(request, object : WebSocketListener() {
                    override fun onOpen(webSocket: WebSocket, response: Response) {
                        // The speak request can only be sent once the socket is open.
                        webSocket.send(speakMsg.toString())
                    }

                    override fun onMessage(webSocket: WebSocket, text: String) {
                        // Text frames that are not JSON are ignored rather than failing the call.
                        val obj: JSONObject = try {
                            JSONObject(text)
                        } catch (e: Exception) {
                            return
                        }
                        when (obj.optString("type")) {
                            "audio" -> {
                                val b64 = obj.optString("base64")
                                if (b64.isNotEmpty()) {
                                    try {
                                        // Chunks are appended in arrival order. A chunk that fails
                                        // to decode is dropped silently, which shortens the audio
                                        // instead of failing the call.
                                        collector.write(Base64.decode(b64, Base64.DEFAULT))
                                    } catch (_: Exception) {}
                                }
                            }
                            "audio_done" -> {
                                val duration = obj.optDouble("duration_ms", 0.0)
                                // Sends a close message, then closes with normal code 1000.
                                val close = JSONObject().put("type", "close").toString()
                                webSocket.send(close)
                                webSocket.close(1000, null)
                                if (!resumed) {
                                    resumed = true
                                    val pcm = collector.toByteArray()
                                    cont.resume(
                                        if (pcm.isEmpty()) null
                                        else SynthResult(pcm, duration),
                                    )
                                }
                            }
                            "error" -> {
                                // A server error ends the call with null.
                                Log.w("TtsSynth", "server error: ${obj.optString("message", "?")}")
                                webSocket.close(1000, null)
                                if (!resumed) { resumed = true; cont.resume(null) }
                            }
                        }
                    }

                    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                        // A transport failure before audio_done resolves the call as null instead
                        // of waiting for the timeout.
                        if (!resumed) { resumed = true; cont.resume(null) }
                    }

                    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                        // A close before audio_done, for example one started by the server, also
                        // yields null.
                        if (!resumed) { resumed = true; cont.resume(null) }
                    }
                })

                cont.invokeOnCancellation { ws.cancel() }
            }
        }
    }
}
