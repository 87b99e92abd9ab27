package com.solnetia.app.ui

/** Maps an item index to the key of the item at that index. */
class ItemKeyLambda(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * An index outside items throws before key runs; key receives the item, never the index.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
