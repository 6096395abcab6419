/*
 * Text field change handler that writes each new text into shared state.
 */
package com.minonix.cattavern.ui

import androidx.compose.runtime.MutableState

class InputTextChange(
    val inputText: MutableState<String>
) : (String) -> Unit {
    override fun invoke(text: String) {
        inputText.value = text
    }
}
