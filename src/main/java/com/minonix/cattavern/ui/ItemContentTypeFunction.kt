package com.minonix.cattavern.ui

// Maps a lazy list index to the content type of the item at that index.
class ItemContentTypeFunction(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * Items returning equal content types may reuse each other's composition.
     */
    override fun invoke(idx: Int) = contentType(items[idx])
}
