/*
 * Click action that stores a row index with the key order, hidden set, list state and scope, and
 * hands them to reorderDialogMoveTo.
 */
package com.example.tiviplex

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope

/**
 * Moves the entry at [idx] to the first position.
 */
internal class MoveToTopAction(
    private val idx: Int,
    private val keys: List<String>,
    private val onChange: (List<String>, Set<String>) -> Unit,
    private val hidden: Set<String>,
    private val listState: LazyListState,
    private val scope: CoroutineScope,
) : () -> Unit {
    /**
     * The target is always 0, so row 7 asks to move to 0.
     */
    override fun invoke(): Unit = reorderDialogMoveTo(keys, onChange, hidden, listState, scope, idx, 0)
}
