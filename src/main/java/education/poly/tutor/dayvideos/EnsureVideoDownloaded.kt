package education.poly.tutor.dayvideos

/**
 * Makes sure the captioned variant of the loaded video is in the local
 * cache; the download itself lives in [DayVideoFiles].
 */
suspend fun ensureVideoDownloaded(loadedRow: DayVideoRow) {
    // Always fetches the captioned variant, whatever has_clean_variant says.
    DayVideoFiles.ensure_downloaded(loadedRow.id, DayVideoVariant.captioned)
}
