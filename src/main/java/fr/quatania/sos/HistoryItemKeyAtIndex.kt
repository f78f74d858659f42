package fr.quatania.sos

/** Looks up the key of the list item at a given index. */
class HistoryItemKeyAtIndex(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when index is outside items.
     */
    override fun invoke(index: Int): Any? =
        key(items[index])
}
