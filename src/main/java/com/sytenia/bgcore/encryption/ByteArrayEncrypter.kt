package com.sytenia.bgcore.encryption

/**
 * Encrypts a byte array into an auxiliary part (an IV or a salt) and the encrypted data, and back.
 */
internal interface ByteArrayEncrypter {
  fun encrypt(data: ByteArray): Pair<ByteArray, ByteArray>

  /** Null when the data cannot be decrypted. */
  fun decrypt(aux: ByteArray, data: ByteArray): ByteArray?
}
