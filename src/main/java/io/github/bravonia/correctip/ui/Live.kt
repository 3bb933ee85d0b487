package io.github.bravonia.correctip.ui

import io.github.bravonia.correctip.model.TunnelStats
import io.github.bravonia.correctip.model.TunnelStatus

/** Live state for one tunnel: status, stats and the throughput rate. */
data class Live(
    val status: TunnelStatus?,
    val stats: TunnelStats?,
    val rate: Pair<Double, Double>?,
)
