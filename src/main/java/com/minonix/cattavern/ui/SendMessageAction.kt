/*
 * Click handler that submits the typed message through the view model, then empties the shared
 * input state.
 */
package com.minonix.cattavern.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.minonix.cattavern.CatViewModel

class SendMessageAction(
    val viewModel: CatViewModel,
    val inputText: MutableState<String>,
    val streaming: State<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Blank input or an active stream does nothing; "  hi " is sent as "hi".
        if (!inputText.value.isBlank() && !streaming.value) {
            viewModel.sendMessage(inputText.value.trim())
            inputText.value = ""
        }
    }
}
