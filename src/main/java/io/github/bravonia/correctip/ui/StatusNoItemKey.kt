/*
 * A single shared function object that ignores its argument and always returns null.
 */
package io.github.bravonia.correctip.ui

private object StatusNoItemKey : (Any?) -> Nothing? {
    override fun invoke(key: Any?): Nothing? = null
}
