/*
 * Draws the send button's icon, switching between stop and send from the observed streaming state.
 */
package com.minonix.cattavern.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
fun SendIcon(
    streaming: State<Boolean>
) {
    // The content description stays the same whichever icon is shown.
    Icon(
        imageVector = if (streaming.value) Icons.Default.Stop else Icons.Default.Send,
        contentDescription = "发送"
    )
}
