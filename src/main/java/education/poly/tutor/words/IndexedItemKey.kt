/*
 * Lets a list's key function be called with only an index.
 */
package education.poly.tutor.words

class IndexedItemKey<T : Any>(
    private val key: (Int, T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
