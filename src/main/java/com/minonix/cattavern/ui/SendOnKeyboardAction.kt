/*
 * Keyboard action handler that sends the typed message on the IME action, using the same blank and
 * streaming checks as SendMessageAction.
 */
package com.minonix.cattavern.ui

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.minonix.cattavern.CatViewModel

class SendOnKeyboardAction(
    val viewModel: CatViewModel,
    val inputText: MutableState<String>,
    val streaming: State<Boolean>
) : (KeyboardActionScope) -> Unit {
    /**
     * The scope is unused; any change to these checks needs mirroring in SendMessageAction.
     */
    override fun invoke(scope: KeyboardActionScope) {
        if (!inputText.value.isBlank() && !streaming.value) {
            viewModel.sendMessage(inputText.value.trim())
            inputText.value = ""
        }
    }
}
