package com.minonix.cattavern.ui

import androidx.compose.runtime.MutableState

/** Stores the edited text and clears any previous error. */
internal class ImportTextChange(
    private val text: MutableState<String>,
    private val error: MutableState<Boolean>
) : (String) -> Unit {
    override fun invoke(newText: String) {
        text.value = newText
        // Any edit clears the error, even when the new text is still blank.
        error.value = false
    }
}
