/*
 * Returns key of the VodItem at the given index; an index outside items throws.
 */
package com.example.tiviplex

class UniversalSearchVodKey(
    private val key: (VodItem) -> Any,
    private val items: List<VodItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
