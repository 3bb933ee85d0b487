/*
 * Reasons a scanned payload is rejected: no QR decoded, or a payload failing the config check.
 */
package io.github.bravonia.correctip.qr

enum class QrFailure {
    NONE,
    NOT_CONFIG,
}
