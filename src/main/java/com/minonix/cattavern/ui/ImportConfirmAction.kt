package com.minonix.cattavern.ui

import androidx.compose.runtime.MutableState

/** Imports the entered text, or flags an error when it is blank. */
internal class ImportConfirmAction(
    private val onImportText: (String) -> Unit,
    private val text: MutableState<String>,
    private val error: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Whitespace-only text counts as blank: it is never passed on, only flagged.
        if (text.value.isNotBlank()) {
            onImportText(text.value)
        } else {
            error.value = true
        }
    }
}
