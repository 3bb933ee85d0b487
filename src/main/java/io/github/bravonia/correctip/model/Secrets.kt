/*
 * Defines a two-way byte transform for saved passwords: seal turns plain bytes into the stored
 * form, and open turns stored bytes back into plain bytes. Only open lists checked exceptions, so
 * callers must be ready for decryption to fail.
 */
package io.github.bravonia.correctip.model

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

/** At-rest encryption for saved tunnel passwords. */
interface Secrets {
    /** Encrypts a password for persistence. */
    fun seal(plain: ByteArray): ByteArray

    /** Decrypts a persisted password. */
    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableKeyException::class,
        CertificateException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    fun open(sealed: ByteArray): ByteArray
}
