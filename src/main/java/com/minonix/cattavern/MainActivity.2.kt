package com.minonix.cattavern

import androidx.compose.runtime.Composable

@Composable
fun SelectionContainer(content: @Composable () -> Unit) {
    // Fully qualified, since an unqualified call would resolve to this wrapper and recurse.
    androidx.compose.foundation.text.selection.SelectionContainer { content() }
}
