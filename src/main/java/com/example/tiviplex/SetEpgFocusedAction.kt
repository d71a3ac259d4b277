/*
 * When run, writes the bound programme into the shared holder, replacing any programme focused
 * before.
 */
package com.example.tiviplex

import androidx.compose.runtime.MutableState

internal class SetEpgFocusedAction(
    private val epgFocusedHolder: MutableState<EpgProgram?>,
    private val prog: EpgProgram
) : Function0<Unit> {
    override fun invoke() {
        epgFocusedHolder.value = prog
    }
}
