package com.example.tiviplex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Moves the key at [from] to [to] and reports the new order with the unchanged hidden set.
 * Targets outside the list (-1 above the first, size below the last) change nothing. The list
 * scrolls so the moved entry, and with it the focused button, stays on screen.
 */
internal fun reorderDialogMoveTo(
    keys: List<String>,
    onChange: (List<String>, Set<String>) -> Unit,
    hidden: Set<String>,
    listState: LazyListState,
    scope: CoroutineScope,
    from: Int,
    to: Int,
) {
    if (from !in keys.indices || to !in keys.indices || from == to) return
    val moved = keys.toMutableList()
    moved.add(to, moved.removeAt(from))
    onChange(moved, hidden)
    if (listState.layoutInfo.visibleItemsInfo.none { it.index == to }) {
        scope.launch { listState.scrollToItem(to) }
    }
}

/**
 * Reorder-and-hide dialog over [entries] (in their current order) with the [hidden] keys.
 * Changes stay in the dialog until "Fertig" hands the new key order and hidden set to [onDone];
 * "Abbrechen" or Back drops them.
 */
@Composable
internal fun ReorderDialog(
    title: String,
    entries: List<ManageEntry>,
    hidden: Set<String>,
    onDismiss: () -> Unit,
    onDone: (List<String>, Set<String>) -> Unit,
) {
    var keys by remember { mutableStateOf(entries.map { it.key }) }
    var hiddenNow by remember { mutableStateOf(hidden) }
    val onChange: (List<String>, Set<String>) -> Unit = remember { { k, h -> keys = k; hiddenNow = h } }
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val firstFocus = remember { FocusRequester() }
    LaunchedEffect(Unit) { kotlinx.coroutines.delay(150); try { firstFocus.requestFocus() } catch (_: Exception) {} }
    val byKey = remember(entries) { entries.associateBy { it.key } }
    val items: List<Any?> = keys.mapNotNull { byKey[it] }
    val rowContent = ReorderRowContent(items, hiddenNow, firstFocus, keys, onChange, listState, scope)

    DialogShell(onDismiss = onDismiss, width = 720) {
        Text(title, color = getAppAccent(), fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text("${items.size} Einträge, ${items.count { (it as ManageEntry).key in hiddenNow }} ausgeblendet", color = Color(0xFF8FA3BF), fontSize = 12.sp)
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxWidth().height(330.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            items(
                count = items.size,
                key = ItemsIndexedKey({ _, e -> (e as ManageEntry).key }, items),
                contentType = ItemsIndexedContentType(items)
            ) { index -> rowContent(this, index) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            GlassFocusCard(onClick = onDismiss, content = SettingsScreenContent.layoutCancelLabel)
            GlassFocusCard(onClick = { onDone(keys, hiddenNow) }, content = SettingsScreenContent.layoutDoneLabel)
        }
    }
}

/** Picks one category of the live list; used before reordering its channels. */
@Composable
internal fun CategoryPickDialog(categories: List<String>, onDismiss: () -> Unit, onPick: (String) -> Unit) {
    val firstFocus = remember { FocusRequester() }
    LaunchedEffect(Unit) { kotlinx.coroutines.delay(150); try { firstFocus.requestFocus() } catch (_: Exception) {} }
    DialogShell(onDismiss = onDismiss, width = 560) {
        Text("Kategorie wählen", color = getAppAccent(), fontSize = 20.sp, fontWeight = FontWeight.Bold)
        LazyColumn(Modifier.fillMaxWidth().height(360.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            items(categories, key = { it }) { cat ->
                GlassFocusCard(
                    onClick = { onPick(cat) },
                    modifier = Modifier.fillMaxWidth().then(if (cat == categories.first()) Modifier.focusRequester(firstFocus) else Modifier)
                ) {
                    Text(cat, color = Color.White, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp))
                }
            }
        }
    }
}

/** Stores [layout] as the live layout: into the root's state and into [AppStorage]. */
internal fun saveLiveLayout(storage: AppStorage, liveLayout: androidx.compose.runtime.MutableState<LiveLayout>, layout: LiveLayout) {
    liveLayout.value = layout
    storage.saveLiveLayout(layout)
}
