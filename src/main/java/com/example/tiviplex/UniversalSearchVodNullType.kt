/*
 * Maps every VodItem to the same null content type, ignoring the item passed in.
 */
package com.example.tiviplex

object UniversalSearchVodNullType : (VodItem) -> Any? {
    override fun invoke(item: VodItem): Any? = null
}
