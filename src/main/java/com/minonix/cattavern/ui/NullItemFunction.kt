package com.minonix.cattavern.ui

// Default content type for lazy list items: none.
object NullItemFunction : (Any?) -> Nothing? {
    /**
     * A null content type puts every item in one shared reuse group.
     */
    override fun invoke(it: Any?) = null
}
