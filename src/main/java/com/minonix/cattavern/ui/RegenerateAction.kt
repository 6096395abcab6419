/*
 * Click handler object that asks the view model to regenerate.
 */
package com.minonix.cattavern.ui

import com.minonix.cattavern.CatViewModel

class RegenerateAction(
    val viewModel: CatViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.regenerate()
    }
}
