/*
 * Holds a home starter with its position and the starters' count.
 */
package education.poly.tutor.home

data class StarterRow(
    val starter: HomeStarter,
    val position: Int,
    val count: Int
)
