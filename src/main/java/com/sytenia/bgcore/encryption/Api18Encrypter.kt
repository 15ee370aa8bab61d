/*
 * Encrypts byte arrays with an RSA key pair kept in the Android keystore under "bg_token", loaded
 * lazily on first use and generated when absent. encrypt prepends 12 fresh random bytes to the
 * plaintext and returns them as the auxiliary value beside the ciphertext. decrypt strips those
 * bytes after checking that they match that value, and any failure yields null instead of an
 * exception.
 */
package com.sytenia.bgcore.encryption

import android.content.Context
import android.security.KeyPairGeneratorSpec
import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.util.Date
import javax.crypto.Cipher
import javax.security.auth.x500.X500Principal

internal class Api18Encrypter(private val context: Context) : ByteArrayEncrypter {
  private val keyPair: KeyPair by lazy {
    EncryptionKeyStore.keyPair ?: generateAndStoreKey()
  }

  override fun encrypt(data: ByteArray): Pair<ByteArray, ByteArray> {
    val cipher = Cipher.getInstance(TRANSFORMATION)
    cipher.init(Cipher.ENCRYPT_MODE, keyPair.public)
    val salt = generateRandomBytes(12)
    // The salt is returned in the clear and also sealed inside the ciphertext. Salt plus data must
    // fit in one RSA block after PKCS#1 padding, or doFinal throws.
    return salt to cipher.doFinal(salt + data)
  }

  override fun decrypt(aux: ByteArray, data: ByteArray): ByteArray? {
    try {
      val cipher = Cipher.getInstance(TRANSFORMATION)
      cipher.init(Cipher.DECRYPT_MODE, keyPair.private)
      val decrypted = cipher.doFinal(data)
      // The first 12 bytes of the plaintext are the salt prepended by encrypt()
      val decryptedSalt = decrypted.take(12).toByteArray()
      // A mismatch throws into the catch below, so a ciphertext paired with the wrong salt yields
      // null.
      if (!decryptedSalt.contentEquals(aux)) {
        error("Decrypted salt differs")
      }
      return decrypted.drop(12).toByteArray()
    } catch (e: Exception) {
      return null
    }
  }

  private fun generateAndStoreKey(): KeyPair {
    val generator = KeyPairGenerator.getInstance("RSA", EncryptionKeyStore.KEY_STORE_PROVIDER)
    val parameter = KeyPairGeneratorSpec.Builder(context)
      .setAlias("bg_token")
      .setSerialNumber(BigInteger.ONE)
      .setSubject(X500Principal("CN=bg_token CA Certificate"))
      .setStartDate(Date(Long.MIN_VALUE))
      .setEndDate(Date(Long.MAX_VALUE))
      .build()
    generator.initialize(parameter)
    return generator.generateKeyPair()
  }

  private fun generateRandomBytes(n: Int): ByteArray {
    val arr = ByteArray(n)
    SecureRandom().nextBytes(arr)
    return arr
  }

  companion object {
    private const val TRANSFORMATION = "RSA/ECB/PKCS1Padding"
  }
}
