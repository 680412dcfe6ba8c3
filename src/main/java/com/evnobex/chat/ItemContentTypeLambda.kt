/*
 * Adapts a list to the (Int) -> Any? shape that a lazy list uses to look up an item's content
 * type.
 */
package com.evnobex.chat

class ItemContentTypeLambda(
    private val items: List<Any?>
) : (Int) -> Any? {
    // Every item has no content type; the lookup only checks the index.
    override fun invoke(index: Int): Any? {
        // The read stays so that an out-of-range index still throws, as in the other adapters.
        items[index]
        return null
    }
}
