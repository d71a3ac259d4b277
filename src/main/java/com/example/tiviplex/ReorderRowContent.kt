/*
 * Draws one row of the reorder list from an index into items. It casts the item to ManageEntry,
 * checks its key against the hidden set, and shows a 1-based position, the title and four
 * ManageButtons. Each button's click is a remembered action object. The three move actions pass
 * the index and a target position to reorderDialogMoveTo. The toggle passes the unchanged key
 * order to onChange, with the entry's key added to or removed from the hidden set. The class holds
 * no state of its own: callers pass fresh lists after each change, and the remember keys then
 * rebuild the actions.
 */
package com.example.tiviplex

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.VerticalAlignTop
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

/**
 * Row content for one entry of the reorder list: position, title,
 * move buttons and the visibility toggle.
 */
class ReorderRowContent(
    private val items: List<Any?>,
    private val hidden: Set<String>,
    private val firstFocus: FocusRequester,
    private val keys: List<String>,
    private val onChange: (List<String>, Set<String>) -> Unit,
    private val listState: LazyListState,
    private val scope: CoroutineScope,
) {
    /**
     * Declared as an operator so an instance can be called like a composable, as
     * rowContent(itemScope, index).
     */
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, and the element there must be a ManageEntry. A null or
        // any other type makes this cast throw.
        val e = items[index] as ManageEntry
        // Computed once per composition from the hidden set passed in. It decides the title colour
        // and the eye icon, label and colour. It also sets whether the toggle adds or removes the
        // key.
        val isHidden = e.key in hidden
        // The title's weight(1f) lets it take the space the fixed-width position and the buttons
        // leave, so long titles get an ellipsis instead of pushing the buttons out.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(color = Color(0x66101A2E), shape = RoundedCornerShape(10.dp))
                .padding(horizontal = 12.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Reihenfolge-Nr
            Text(
                text = index.inc().toString(),
                color = Color(0xFF6B7A90),
                fontSize = 11.sp,
                modifier = Modifier.width(34.dp),
            )
            // Name
            Text(
                text = e.title,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                color = if (isHidden) Color(0xFF6B7A90) else Color.White,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            // Reorder + Visibility buttons.
            // ↑ moves up one position; ⏫ jumps to the top in one click.
            ManageButton(
                icon = Icons.Default.VerticalAlignTop,
                label = "Ganz nach oben",
                color = Cyan,
                modifier = if (index == 0) Modifier.focusRequester(firstFocus) else Modifier,
                onClickAction = remember(keys, onChange, hidden, listState, scope, index) {
                    // The action is keyed on every input plus the index. After a move brings new
                    // keys or a new hidden set, a fresh action is built, so the next click works
                    // on the current order and not on lists captured earlier.
                    MoveToTopAction(index, keys, onChange, hidden, listState, scope)
                },
            )
            // Only row 0's top button gets firstFocus, so requesting focus on that requester
            // always lands on the first row's top button.
            ManageButton(
                icon = Icons.Default.KeyboardArrowUp,
                label = "Hoch",
                color = Cyan,
                onClickAction = remember(keys, onChange, hidden, listState, scope, index) {
                    // Asks for index - 1, so on the first row the requested target is -1.
                    MoveUpAction(index, keys, onChange, hidden, listState, scope)
                },
            )
            ManageButton(
                icon = Icons.Default.KeyboardArrowDown,
                label = "Runter",
                color = Cyan,
                onClickAction = remember(keys, onChange, hidden, listState, scope, index) {
                    // Asks for index + 1, so on the last row the target is one past the end of
                    // keys.
                    MoveDownAction(index, keys, onChange, hidden, listState, scope)
                },
            )
            // Visibility-Toggle: Auge-Icon wechselt zwischen "ausgeblendet" (Rot) und "sichtbar" (Amber)
            ManageButton(
                icon = if (isHidden) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                label = if (isHidden) "Einblenden" else "Ausblenden",
                color = if (isHidden) Red else Amber,
                onClickAction = remember(onChange, keys, isHidden, hidden, e) {
                    // Also keyed on isHidden and e, so flipping visibility rebuilds the action the
                    // other way round. A visible entry's click adds its key; after recomposition,
                    // the next click removes it.
                    ToggleHiddenAction(onChange, keys, isHidden, hidden, e)
                },
            )
        }
    }
}
