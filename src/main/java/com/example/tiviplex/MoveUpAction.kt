/*
 * Click action that asks reorderDialogMoveTo to move one row a step up, carrying the lists, list
 * state and scope.
 */
package com.example.tiviplex

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope

internal class MoveUpAction(
    private val idx: Int,
    private val keys: List<String>,
    private val onChange: (List<String>, Set<String>) -> Unit,
    private val hidden: Set<String>,
    private val listState: LazyListState,
    private val scope: CoroutineScope,
) : () -> Unit {
    /**
     * The target is idx - 1, so row 4 asks to move to 3.
     */
    override fun invoke(): Unit = reorderDialogMoveTo(keys, onChange, hidden, listState, scope, idx, idx - 1)
}
