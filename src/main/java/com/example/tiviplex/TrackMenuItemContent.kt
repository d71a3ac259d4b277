package com.example.tiviplex

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class TrackMenuItemContent(private val items: List<Any?>, private val aspectMode: Int, private val onAspect: (Int) -> Unit) : @Composable androidx.compose.foundation.lazy.LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: androidx.compose.foundation.lazy.LazyItemScope,
        it: Int
    ) {
        // Items must be Strings; any other element fails this cast.
        val label = items[it] as String
        // A row is selected when its index equals aspectMode; the focus action is rebuilt only
        // when onAspect or the index changes.
        FastFocusRow(
    selected = aspectMode == it,
    onClick = remember { AspectNoopAction },
    onFocus = remember(onAspect, it) { TrackMenuAspectAction(onAspect, it) },
    modifier = Modifier.fillMaxWidth().height(44.dp)
) { TrackMenuAspectContent(label, aspectMode, it)(this) }
    }
}
