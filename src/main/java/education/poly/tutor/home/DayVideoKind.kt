/*
 * Marks a day-video tile as the create entry or a normal tile.
 */
package education.poly.tutor.home

enum class DayVideoKind { create, normal }
