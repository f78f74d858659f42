package fr.quatania.sos

/** Yields null for every list item. */
object HistoryItemNullContentType : (Any?) -> Any? {
    /**
     * A null content type puts every item in one shared reuse group.
     */
    override fun invoke(item: Any?): Any? =
        null
}
