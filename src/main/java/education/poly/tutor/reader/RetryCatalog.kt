/*
 * Asks the catalog store to retry, as a single suspending call.
 */
package education.poly.tutor.reader

internal suspend fun retryCatalog(catalog: CatalogStore): Unit = catalog.retry()
