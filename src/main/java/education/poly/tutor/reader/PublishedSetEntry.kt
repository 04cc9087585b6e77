/*
 * Groups version references under one labelled set, with an optional numeric level.
 */
package education.poly.tutor.reader

data class PublishedSetEntry(
    val set_id: String,
    val label: String,
    val level: Int?,
    val versions: List<PublishedVersionRef>
)
