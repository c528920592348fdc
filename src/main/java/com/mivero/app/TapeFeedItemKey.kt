/*
 * Adapts an item-based key function into an index-based lookup over items.
 */
package com.mivero.app

class TapeFeedItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
