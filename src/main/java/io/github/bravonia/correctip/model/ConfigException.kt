/*
 * An Exception subclass that takes only a message, so no cause can be attached.
 */
package io.github.bravonia.correctip.model

class ConfigException(message: String) : Exception(message)
