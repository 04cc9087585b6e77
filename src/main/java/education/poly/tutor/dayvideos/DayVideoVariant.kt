/*
 * Video variants, each carrying a raw string identical to its name.
 */
package education.poly.tutor.dayvideos

enum class DayVideoVariant(
    val raw: String,
) {
    captioned("captioned"),
    clean("clean"),
}
