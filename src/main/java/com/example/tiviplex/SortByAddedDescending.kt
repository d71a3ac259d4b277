/*
 * Orders VOD items newest first by added timestamp, by comparing b before a.
 */
package com.example.tiviplex

class SortByAddedDescending<T> : Comparator<VodItem> {
    override fun compare(a: VodItem, b: VodItem): Int = compareValues(b.addedTimestamp, a.addedTimestamp)
}
