package com.solnetia.app.ui

/** Maps an item index to the content type of the item at that index. */
class ItemContentTypeLambda(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * An index outside items throws before contentType runs; a null result is returned unchanged.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
