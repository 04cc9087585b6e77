package education.poly.tutor.words

// Items carry no content type, so every index maps to null.
class IndexedItemType<T : Any>(private val items: List<T>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Read only so an out-of-range index still throws.
        items[index]
        return null
    }
}
