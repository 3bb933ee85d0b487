package io.github.bravonia.correctip.model

/** A tunnel as the caller sees it: its config text plus the saved ruleset. */
data class Tunnel(
    val name: String,
    val config: String,
    val rules: String = "",
    val rulesEnabled: Boolean = false,
    val rulesNative: Boolean = false,
)
