/*
 * Turns a per-item content-type lambda into an index lookup over items; an index outside the list
 * throws.
 */
package io.github.bravonia.correctip.ui

private class StatusItemContentTypeFunction<T : Any>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
