/*
 * Serializable log entry holding a sequence number, an Instant timestamp encoded through
 * InstantSerializer, a level string and a message.
 */
package io.github.bravonia.correctip.model

import java.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class LogRecord(
    val seq: Long,
    @Serializable(with = InstantSerializer::class)
    val time: Instant,
    val level: String,
    val msg: String,
)
