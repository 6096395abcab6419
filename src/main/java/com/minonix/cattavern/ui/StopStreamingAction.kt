/*
 * Click handler object that stops the current stream through the view model.
 */
package com.minonix.cattavern.ui

import com.minonix.cattavern.CatViewModel

class StopStreamingAction(
    val viewModel: CatViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.stopStreaming()
    }
}
