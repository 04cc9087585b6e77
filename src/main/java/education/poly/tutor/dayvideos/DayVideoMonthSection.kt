package education.poly.tutor.dayvideos

/**
 * month-grouped section of the day-video gallery.
 */
data class DayVideoMonthSection(
	val label: String,
	val videos: List<DayVideoRow>,
)
