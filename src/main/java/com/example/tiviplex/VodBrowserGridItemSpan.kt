/*
 * Turns a grid index into the span of the item at that index. The grid's span scope is passed
 * through to the item-based span function.
 */
package com.example.tiviplex

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

public class VodBrowserGridItemSpan(
 private val span: Function2<LazyGridItemSpanScope, Any, GridItemSpan>,
 private val items: List<Any>
): Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return span.invoke(scope, items[index])
    }
}
