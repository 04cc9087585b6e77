package education.poly.tutor.reader

/**
 * Pairs a published book with its available set entries; visible only inside this file.
 */
private data class DiscoverBook(
    val book: PublishedBookEntry,
    val available: List<PublishedSetEntry>,
)
