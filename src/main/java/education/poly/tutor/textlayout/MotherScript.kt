/*
 * Lists the two script choices, simplified and traditional, as enum constants.
 */
package education.poly.tutor.textlayout

enum class MotherScript { simplified, traditional }
