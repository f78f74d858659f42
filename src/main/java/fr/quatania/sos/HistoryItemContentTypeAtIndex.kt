package fr.quatania.sos

/** Looks up the content type of the list item at a given index. */
class HistoryItemContentTypeAtIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when index is outside items; result may be null.
     */
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
