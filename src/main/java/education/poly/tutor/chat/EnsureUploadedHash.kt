package education.poly.tutor.chat

/// Retries the upload of the cached image with the given hash, as
/// triggered from the upload overlay.
internal suspend fun ensureUploadedHash(hash: String) {
  // Any exception thrown by ensure_uploaded reaches the caller unhandled.
  ChatImageUploader.shared.ensure_uploaded(hash, true)
}
