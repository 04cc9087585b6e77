/*
 * Describes a tutorial video by its id, title key and an optional url.
 */
package education.poly.tutor.home

data class TutorialVideo(val id: String, val title_key: String, val url: String?)
