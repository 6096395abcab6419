package com.minonix.cattavern.ui

// Maps a lazy list index to the key of the item at that index.
class ItemKeyFunction(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    /**
     * idx must be a valid index into items; Compose rejects duplicate keys within one list.
     */
    override fun invoke(idx: Int) = key(items[idx])
}
