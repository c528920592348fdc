package com.mivero.app

object TapeFeedDefaultContentType : (Any?) -> Nothing? {
    /**
     * Gives every item a null content type, whatever the item is.
     */
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
