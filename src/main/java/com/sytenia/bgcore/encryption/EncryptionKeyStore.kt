/*
 * Shares one AndroidKeyStore, loaded on first use, and reads its "bg_token" entry either as a
 * secret key or as a certificate public key plus private key. Each read yields null when the entry
 * is missing, of the other kind, or unreadable, and clearKeyStore deletes that alias for both
 * encrypters.
 */
package com.sytenia.bgcore.encryption

import java.security.Key
import java.security.KeyPair
import java.security.KeyStore
import java.security.PrivateKey
import java.security.PublicKey
import java.security.cert.Certificate
import javax.crypto.SecretKey

internal class EncryptionKeyStore {
  companion object {
    const val KEY_STORE_PROVIDER = "AndroidKeyStore"

    private val keyStore: KeyStore by lazy {
      KeyStore.getInstance(KEY_STORE_PROVIDER).also { it.load(null) }
    }

    val secretKey: SecretKey?
      get() = try {
        keyStore.getEntry("bg_token", null)
      } catch (e: Exception) {
        null
      }.let { it as? KeyStore.SecretKeyEntry }
          ?.secretKey

    val keyPair: KeyPair?
      get() {
        val certificate: Certificate? = try {
          keyStore.getCertificate("bg_token")
        } catch (e: Exception) {
          null
        }
        val publicKey: PublicKey? = certificate?.publicKey
        val key: Key? = try {
          keyStore.getKey("bg_token", null)
        } catch (e: Exception) {
          null
        }
        val privateKey = key as? PrivateKey

        return if (publicKey != null && privateKey != null) KeyPair(publicKey, privateKey) else null
      }

    /**
     * After this, an encrypter created later generates a fresh key on first use, so data encrypted
     * under the old key can no longer be decrypted.
     */
    fun clearKeyStore() = keyStore.deleteEntry("bg_token")
  }
}
