/*
 * Callback that does nothing, for slots that require a () -> Unit.
 */
package com.example.tiviplex

internal object VodBrowserScreenNoOpAction : () -> Unit {
    override fun invoke() {}
}
