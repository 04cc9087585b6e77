/*
 * Dismisses the note behind a home Note starter by handing the note's id to the services'
 * starter-notes dismiss call.
 */
package education.poly.tutor.home

import education.poly.tutor.db.AppServices

internal class DismissNoteAction(
    private val services: AppServices,
    private val starter: HomeStarter
) {
    suspend fun dismiss() {
        services.starter_notes.dismiss((starter as HomeStarter.Note).note.id)
    }
}
