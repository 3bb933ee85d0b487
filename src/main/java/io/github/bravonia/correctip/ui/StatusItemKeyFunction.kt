/*
 * Turns a per-item key lambda into an index lookup over the captured items list.
 */
package io.github.bravonia.correctip.ui

private class StatusItemKeyFunction<T : Any>(
    private val key: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
