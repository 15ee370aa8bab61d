package com.sytenia.platform.nativeutil

/**
 * Implemented by the managed side: receives the requests and responses this library sends it.
 */
interface NativeMessageReceiver {
    fun ReceiveNativeMessage(messageMode: String, requestName: String, requestId: Int, jsonStr: String)
}
