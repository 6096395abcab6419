package com.minonix.cattavern.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State
import com.minonix.cattavern.CatViewModel
import com.minonix.cattavern.data.CharacterCard

/** Fills the character list: an extra item when the list is empty, then one row per character. */
internal class CharacterListContent(
    private val characters: State<List<Pair<String, String>>>,
    private val currentChar: State<CharacterCard?>,
    private val viewModel: CatViewModel,
    private val onBack: () -> Unit
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // With no characters, one extra item is added; the items call below then adds zero rows.
        if (characters.value.isEmpty()) {
            scope.item(content = NoCharactersItem)
        }
        // Read once so the row count and every row's lookup use the same list.
        val items = characters.value
        scope.items(items.size, null, { null }) { CharacterItem(items, currentChar, viewModel, onBack)(this, it) }
    }
}
