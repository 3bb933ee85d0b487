package io.github.bravonia.correctip.vpn

fun splitPrefix(p: String): Pair<String, Int> {
    val i = p.lastIndexOf('/')
    require(i > 0) { "not a prefix: $p" }
    return p.substring(0, i) to p.substring(i + 1).toInt()
}
