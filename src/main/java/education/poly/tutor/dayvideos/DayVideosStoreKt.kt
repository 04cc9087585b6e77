@file:JvmName("DayVideosStoreKt")

package education.poly.tutor.dayvideos

/** Groups consecutive rows with the same month label into sections, keeping input order. */
fun day_video_month_sections(rows: List<DayVideoRow>, locale: String = "zh-CN"): List<DayVideoMonthSection> {
   val sections = mutableListOf<DayVideoMonthSection>()
   for (row in rows) {
      val label = month_label(row.created_at, locale)
      val last = sections.lastOrNull()
      // Only the last section is compared, so rows must already be grouped by month. Months
      // ordered Mar, Feb, Mar give three sections.
      if (last?.label == label) {
         sections[sections.lastIndex] = last.copy(videos = last.videos + row)
      } else {
         sections.add(DayVideoMonthSection(label, mutableListOf(row)))
      }
   }
   return sections
}
