package io.github.bravonia.correctip.ui

/** The editor's target: a new tunnel to add, or the name of an existing one to edit. */
sealed interface EditTarget {
    /**
     * Adding carries the unsaved tunnel itself. Editing holds only the existing tunnel's name.
     */
    data class Adding(val new: NewTunnel) : EditTarget
    data class Editing(val name: String) : EditTarget
}
