/*
 * Builds the top bar's action buttons inside the caller's Row. Characters and settings are
 * delegated to caller callbacks, while clear, stop and regenerate are action objects that forward
 * to CatViewModel. The middle slot switches on the observed streaming and message states, so the
 * visible buttons change on recomposition.
 */
package com.minonix.cattavern.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.minonix.cattavern.CatViewModel
import com.minonix.cattavern.data.ChatMessage

@Composable
fun RowScope.ChatTopBarActions(
    onOpenCharacters: () -> Unit,
    onOpenSettings: () -> Unit,
    viewModel: CatViewModel,
    streaming: State<Boolean>,
    messages: State<List<ChatMessage>>
) {
    IconButton(onClick = onOpenCharacters) {
        Icon(Icons.Default.Person, contentDescription = "角色")
    }
    // Clearing is offered in every state, including while a reply is streaming.
    IconButton(
        onClick = ClearChatAction(viewModel)
    ) {
        Icon(Icons.Default.Delete, contentDescription = "清空聊天")
    }
    // Stop and regenerate never appear together: streaming shows only stop, otherwise regenerate
    // may show.
    if (streaming.value) {
        IconButton(
            onClick = StopStreamingAction(viewModel)
        ) {
            Icon(Icons.Default.Stop, contentDescription = "停止")
        }
    } else {
        // Regenerate stays hidden for an empty conversation.
        if (messages.value.isNotEmpty()) {
            IconButton(
                onClick = RegenerateAction(viewModel)
            ) {
                Icon(Icons.Default.Refresh, contentDescription = "重新生成")
            }
        }
    }
    IconButton(onClick = onOpenSettings) {
        Icon(Icons.Default.Settings, contentDescription = "设置")
    }
}
