/*
 * Returns contentType of the VodItem at the given index; an index outside items makes List.get
 * throw.
 */
package com.example.tiviplex

class UniversalSearchVodContentType(
    private val contentType: (VodItem) -> Any?,
    private val items: List<VodItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
