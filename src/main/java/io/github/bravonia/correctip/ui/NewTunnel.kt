package io.github.bravonia.correctip.ui

/**
 * A tunnel to be created from config [text]; [name] is optional and empty
 * by default.
 */
data class NewTunnel(
    val text: String,
    val name: String = "",
)
