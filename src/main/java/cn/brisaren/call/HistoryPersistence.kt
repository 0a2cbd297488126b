/*
 * Stores one string and reads it back, with readResult turning that read into a storage outcome
 * instead of an exception.
 */
package cn.brisaren.call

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

internal interface HistoryPersistence {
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
        NoSuchPaddingException::class
    )
    /**
     * The declared exceptions let Java callers catch the keystore and cipher failures that writing
     * may raise.
     */
    fun write(value: String)
    /**
     * Returns null when nothing is stored, which readResult reports as Empty.
     */
    fun read(): String?

    fun readResult(): HistoryStorageRead =
        try {
            val value = read()
            if (value != null) HistoryStorageRead.Loaded(value) else HistoryStorageRead.Empty
        } catch (error: Exception) {
            // Any Exception thrown by read is caught here and turned into Unavailable rather than
            // propagated.
            HistoryStorageRead.Unavailable(historyUnavailable(error))
        }
}
