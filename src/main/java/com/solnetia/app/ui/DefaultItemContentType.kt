/*
 * Returns null for any item, so every item shares one null content type.
 */
package com.solnetia.app.ui

object DefaultItemContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
