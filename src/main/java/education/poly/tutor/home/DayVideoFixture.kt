package education.poly.tutor.home

/**
 * One tile in the home screen's day-video row.
 *
 * @property kind whether this is the user-create entry point or a passive
 *   placeholder tile.
 * @property label small caption shown beneath the tile.
 * @property art gradient/blob art rendered behind the icon, or null for none.
 */
data class DayVideoFixture(
    val kind: DayVideoKind,
    val label: String,
    val art: ArtSpec?,
)
