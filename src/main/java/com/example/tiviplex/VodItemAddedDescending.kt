/*
 * Orders VOD items newest first by comparing addedTimestamp with arguments swapped.
 */
package com.example.tiviplex

class VodItemAddedDescending : Comparator<VodItem> {
    override fun compare(o1: VodItem, o2: VodItem) = compareValues(o2.addedTimestamp, o1.addedTimestamp)
}
