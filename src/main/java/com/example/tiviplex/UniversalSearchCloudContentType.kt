/*
 * Returns contentType of the CloudMovie at the given index; an index outside items makes List.get
 * throw.
 */
package com.example.tiviplex

class UniversalSearchCloudContentType(
    private val contentType: (CloudMovie) -> Any?,
    private val items: List<CloudMovie>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
