/*
 * Holds one serializable snapshot of a tunnel's state, with optional connection details, error
 * text and retry timing; both Instant fields go through InstantSerializer.
 */
package io.github.bravonia.correctip.model

import java.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only state is required, every other field defaults to null, and three fields use snake_case keys
 * in serialized form.
 */
@Serializable
data class TunnelStatus(
    val state: TunnelState,
    @Serializable(with = InstantSerializer::class) val since: Instant? = null,
    val server: String? = null,
    val transport: String? = null,
    val addresses: List<String>? = null,
    val routes: List<String>? = null,
    val dns: List<String>? = null,
    @SerialName("last_error") val lastError: String? = null,
    @SerialName("next_retry") @Serializable(with = InstantSerializer::class) val nextRetry: Instant? = null,
    @SerialName("moved_to") val movedTo: String? = null,
)
