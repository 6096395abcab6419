/*
 * Click handler object that clears the chat through the view model.
 */
package com.minonix.cattavern.ui

import com.minonix.cattavern.CatViewModel

class ClearChatAction(
    val viewModel: CatViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.clearChat()
    }
}
