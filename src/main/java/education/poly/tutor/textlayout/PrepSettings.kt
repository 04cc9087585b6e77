/*
 * Holds two flags for whether pronunciation and definitions are shown.
 */
package education.poly.tutor.textlayout

data class PrepSettings(
    val show_pronunciation: Boolean,
    val show_definition: Boolean,
)
