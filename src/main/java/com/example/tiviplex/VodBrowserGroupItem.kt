/*
 * Draws one group entry of a lazy list of group names as a 40dp focusable row. Both focus and
 * click go to actions built from the group name and the shared selected-group state. The row whose
 * name equals that state is drawn as selected.
 */
package com.example.tiviplex

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

public class VodBrowserGroupItem(
 private val items: List<String>,
 private val groups: List<String>,
 private val focusRequester: FocusRequester,
 private val accentColor: Color,
 private val selectedGroupState: MutableState<String?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
      run {
        val group = items[index]
        val sel = selectedGroupState.value == group
        // Only the row equal to the first entry of groups gets the focus requester, so the caller
        // can send focus there. groups must not be empty, or first() throws.
        FastFocusRow(isSelected = sel, onFocus = VodBrowserScreenGroupSelectIfChanged(group, selectedGroupState), onClick = VodBrowserScreenGroupSelect(group, selectedGroupState), modifier = Modifier.fillMaxWidth().height(40.dp).then(if (group == groups.first()) Modifier.focusRequester(focusRequester) else Modifier), accent = accentColor) {
          VodBrowserScreenGroupLabel(group)(this)
        }
      }
    }
}
