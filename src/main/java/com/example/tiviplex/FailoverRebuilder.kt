package com.example.tiviplex

import android.content.Context
import kotlinx.coroutines.CoroutineScope

/**
 * Rebuilds the [Failover] data for the given playlist accounts.
 */
internal class FailoverRebuilder(
    private val context: Context,
    private val accounts: List<PlaylistAccount>,
) {
    /**
     * Rebuilds from the account list captured at construction, not from any later change.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        Failover.rebuild(context, accounts)
    }
}
