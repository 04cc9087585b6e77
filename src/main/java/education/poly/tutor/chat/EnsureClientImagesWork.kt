package education.poly.tutor.chat

import kotlinx.coroutines.CoroutineScope

// Uploads the given image hashes, then reports which succeeded and which failed to the client as an
// `images_ready` packet.
internal class EnsureClientImagesWork(
    private val hashes: List<String>,
    private val model: ChatShellModel,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val ready = ArrayList<String>()
        val failed = ArrayList<String>()
        // Hashes upload one at a time; each lands in exactly one list, keeping input order.
        for (hash in hashes) {
            val uploaded = ChatImageUploader.shared.ensure_uploaded(hash, true)
            (if (uploaded) ready else failed).add(hash)
        }
        // With no client attached, the result is dropped.
        model.client?.send_json(
            mapOf("type" to "images_ready", "hashes" to ready, "failed_hashes" to failed),
        )
    }
}
