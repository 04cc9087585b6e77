/*
 * Points to one version's metadata by URL string, tagged with its locale.
 */
package education.poly.tutor.reader

data class PublishedVersionRef(
    val version_id: String,
    val locale: String,
    val metadata_url: String
)
