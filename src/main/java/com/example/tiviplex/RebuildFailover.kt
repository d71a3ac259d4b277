/*
 * Passes the current snapshot of playlist accounts, with the context, to Failover.rebuild.
 */
package com.example.tiviplex

import android.content.Context
import androidx.compose.runtime.MutableState

internal fun rebuildFailover(context: Context, playlistAccounts: MutableState<List<PlaylistAccount>>) {
    Failover.rebuild(context, playlistAccounts.value)
}
