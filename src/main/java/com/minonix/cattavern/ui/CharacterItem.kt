/*
 * Shows one saved character inside a lazy list, given a saved name and its card JSON. invoke
 * parses the JSON, highlights the card when its parsed name matches the current character state,
 * and passes taps to the view model by saved name: the card selects the character and then calls
 * onBack, and the icon deletes it.
 */
package com.minonix.cattavern.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.minonix.cattavern.CatViewModel
import com.minonix.cattavern.data.CharacterCard
import org.json.JSONObject

// Renders one saved character (name to card JSON) as a selectable card.
class CharacterItem(private val items: List<Pair<String, String>>, private val currentChar: State<CharacterCard?>, private val viewModel: CatViewModel, private val onBack: () -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be within items.
        val (name, json) = items[index]
        // Any parse failure yields null, so the entry still shows its saved name but has no
        // description and is never highlighted.
        val card = try {
            CharacterCard.fromJson(JSONObject(json))
        } catch (_: Exception) { null }

        // Matching is by card name, not saved name, so two entries whose cards share a name would
        // both highlight.
        val isActive = card != null && currentChar.value?.name == card.name
        // Selection runs before onBack, so the new character is already requested when the caller
        // navigates away.
        Card(
            onClick = { viewModel.selectCharacter(name); onBack() },
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(
                containerColor = if (isActive) MaterialTheme.colorScheme.primaryContainer
                else MaterialTheme.colorScheme.surfaceVariant
            )
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(card?.name ?: name, style = MaterialTheme.typography.titleMedium)
                    // A null or blank description shows no line; a 75-character one shows its
                    // first 60 characters plus "...", and one of 60 or fewer shows whole.
                    card?.description?.takeIf { it.isNotBlank() }?.let { desc ->
                        Text(
                            desc.take(60) + if (desc.length > 60) "..." else "",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
                // Deletion is keyed by the saved name, so it works even when the JSON failed to
                // parse.
                IconButton(onClick = { viewModel.deleteCharacter(name) }) {
                    Icon(
                        Icons.Default.Delete,
                        contentDescription = "删除"
                    )
                }
            }
        }
    }
}
