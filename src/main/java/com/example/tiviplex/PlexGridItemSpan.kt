/*
 * Span rule that gives every movie exactly one grid cell, whatever its index or content.
 */
package com.example.tiviplex

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

val plexGridItemSpan: LazyGridItemSpanScope.(Int, CloudMovie) -> GridItemSpan = { _, _ -> GridItemSpan(1) }
