/*
 * A content-type function that ignores its argument and always returns null.
 */
package com.garvonor.jiaoyi.ui

internal object NoItemKey : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
