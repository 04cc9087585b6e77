/*
 * Lists four home section identifiers as enum constants.
 */
package education.poly.tutor

enum class HomeSection { for_you, day_videos, continue_reading, recent }
