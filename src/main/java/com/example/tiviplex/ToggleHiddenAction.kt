package com.example.tiviplex

internal class ToggleHiddenAction(
    private val onChange: (List<String>, Set<String>) -> Unit,
    private val keys: List<String>,
    private val isHidden: Boolean,
    private val hidden: Set<String>,
    private val entry: ManageEntry,
) : () -> Unit {
    /**
     * The key order stays the same; only the hidden set gains or loses entry.key.
     */
    override fun invoke(): Unit =
        onChange(keys, if (isHidden) hidden - entry.key else hidden + entry.key)
}
