package com.example.tiviplex

/** Sorterar primärkontot först, övriga konton behåller sin ordning. */
internal class PrimaryFirstComparator(
    private val primaryId: String
) : Comparator<PlaylistAccount> {
    /**
     * The primary account scores 0 and others 1, so the primary sorts first and the other accounts
     * tie, keeping their order under a stable sort.
     */
    override fun compare(first: PlaylistAccount, second: PlaylistAccount) = compareValues(
        if (first.id != primaryId) 1 else 0,
        if (second.id != primaryId) 1 else 0
    )
}
