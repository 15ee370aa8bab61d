/*
 * Encrypts byte arrays with a 256-bit AES-GCM key kept in the Android keystore under "bg_token",
 * read lazily from EncryptionKeyStore and generated when absent. The IV the cipher picks during
 * encrypt is returned as the auxiliary value. That IV must be handed back to decrypt, which
 * returns null on any failure, such as a wrong IV or altered ciphertext.
 */
package com.sytenia.bgcore.encryption

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Essential implementation of Android keystore on AES-GCM 256-bit secret key
 */
internal class Api23Encrypter : ByteArrayEncrypter {
  private val secretKey: SecretKey by lazy {
    EncryptionKeyStore.secretKey ?: generateAndStoreKey()
  }

  override fun encrypt(data: ByteArray): Pair<ByteArray, ByteArray> {
    val cipher = Cipher.getInstance(TRANSFORMATION)
    cipher.init(Cipher.ENCRYPT_MODE, secretKey)
    // The IV is read after init, where the keystore cipher has chosen it. It has to be stored
    // alongside the ciphertext.
    return cipher.iv to cipher.doFinal(data)
  }

  override fun decrypt(aux: ByteArray, data: ByteArray): ByteArray? {
    try {
      val cipher = Cipher.getInstance(TRANSFORMATION)
      val spec = GCMParameterSpec(128, aux)
      cipher.init(Cipher.DECRYPT_MODE, secretKey, spec)
      return cipher.doFinal(data)
    } catch (e: Exception) {
      return null
    }
  }

  private fun generateAndStoreKey(): SecretKey {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      val generator =
          KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, EncryptionKeyStore.KEY_STORE_PROVIDER)
      val builder = KeyGenParameterSpec.Builder("bg_token",
          KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
      builder.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
      builder.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
      builder.setKeySize(256)
      generator.init(builder.build())
      return generator.generateKey()
    } else {
      // Because the key is lazy, this surfaces on first use: encrypt lets it propagate, while
      // decrypt turns it into null.
      throw UnsupportedOperationException("API level below 23.")
    }
  }

  companion object {
    private const val TRANSFORMATION = "AES/GCM/NoPadding"
  }
}
