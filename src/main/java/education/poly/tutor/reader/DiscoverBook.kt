package education.poly.tutor.reader

/**
 * Pairs a published book with its available set entries.
 */
internal data class DiscoverBook(
    val book: PublishedBookEntry,
    val available: List<PublishedSetEntry>,
)
