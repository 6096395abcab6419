/*
 * Shows the chat header for the selected character in a column: the character's name on one line
 * and, when present, a short preview of its description below it, both read from the observed
 * State so the header recomposes when the selection changes.
 */
package com.minonix.cattavern.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.minonix.cattavern.data.CharacterCard

@Composable
fun ChatTitle(
    character: State<CharacterCard?>
) {
    Column {
        // With no character selected the title falls back to a fixed placeholder label.
        Text(
            text = character.value?.name ?: "未选择角色",
            fontSize = 18.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // A null character, null description or blank description all skip the preview line; 40
        // characters of text, for example, show unchanged, while 55 show the first 40 plus "..."
        // (43 total), and TextOverflow may clip further.
        if (character.value?.description?.isNotBlank() == true) {
            // Description preview, cut to 40 characters
            Text(
                text = character.value!!.description.take(40) + if (character.value!!.description.length > 40) "..." else "",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }
}
