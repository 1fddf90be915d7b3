/*
 * Produces list item keys by passing each index and its item to key.
 */
package ru.renlanor.app.ui.screens

class IndexedItemKey(
    private val key: (index: Int, item: Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
