package com.minonix.cattavern.ui

import kotlin.jvm.internal.Lambda

// Default content type for lazy list items: none.
object NullItemFunction : Lambda<Nothing?>(1), (Any?) -> Nothing? {
    /**
     * A null content type puts every item in one shared reuse group.
     */
    override fun invoke(it: Any?) = null
}
