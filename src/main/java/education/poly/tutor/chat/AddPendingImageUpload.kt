package education.poly.tutor.chat

import kotlinx.coroutines.CoroutineScope

// Uploads one pending image by its hash.
internal class AddPendingImageUpload(
    private val saved: ChatImageStore.Saved,
) {
    /**
     * The saved image's hash alone identifies what gets uploaded.
     */
    suspend operator fun invoke(coroutineScope: CoroutineScope) {
        ChatImageUploader.shared.ensure_uploaded(saved.hash)
    }
}
