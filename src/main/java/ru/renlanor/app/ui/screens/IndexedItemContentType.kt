package ru.renlanor.app.ui.screens

/**
 * An out-of-range index throws from the list access before null is returned.
 */
class IndexedItemContentType(
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Items share a single content type; the lookup only checks the index
        items[index]
        return null
    }
}
