/*
 * Declares operations on config text: summarising it as a ConfigInfo, adding, removing or reading
 * its password, and validating names.
 */
package io.github.bravonia.correctip.model

interface ConfigCodec {
    fun check(text: String): ConfigInfo
    fun withPassword(text: String, password: String): String
    fun withoutPassword(text: String): String
    fun validName(name: String): Boolean
    fun password(text: String): String?
}
