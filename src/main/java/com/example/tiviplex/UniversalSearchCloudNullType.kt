/*
 * Maps every CloudMovie to the same null content type, ignoring the item passed in.
 */
package com.example.tiviplex

object UniversalSearchCloudNullType : (CloudMovie) -> Any? {
    override fun invoke(item: CloudMovie): Any? = null
}
