/*
 * Groups a chat's title, subtitle, time text and optional ArtSpec artwork.
 */
package education.poly.tutor.home

data class ChatFixture(
    val title: String,
    val subtitle: String,
    val time: String,
    val art: ArtSpec?,
)
