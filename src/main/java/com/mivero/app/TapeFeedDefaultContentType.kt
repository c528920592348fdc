/*
 * Content-type lambda that maps every item, including null, to null.
 */
package com.mivero.app

object TapeFeedDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
