/*
 * Carries a QrFailure reason, and uses that failure's enum name as the message.
 */
package io.github.bravonia.correctip.qr

class QrException(val failure: QrFailure) : Exception(failure.name)
