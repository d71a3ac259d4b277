/*
 * Orders EPG programs by ascending start time in milliseconds.
 */
package com.example.tiviplex

import kotlin.comparisons.compareValues

class EpgProgramStartComparator : Comparator<EpgProgram> {
    override fun compare(a: EpgProgram, b: EpgProgram): Int =
        compareValues(a.startMillis, b.startMillis)
}
