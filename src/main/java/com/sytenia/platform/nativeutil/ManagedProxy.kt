package com.sytenia.platform.nativeutil

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * The message bridge to the managed side. Requests from managed code go to the handler registered
 * under their name; responses complete the native request that waits for their id.
 */
class ManagedProxy(val managedCallback: NativeMessageReceiver) {
    enum class MessageModes {
        Request,
        Response
    }

    /**
     * isTwoWay tells whether the handler answers its request with a response.
     */
    class NativeRequestHandlerInfo(
        val isTwoWay: Boolean,
        val handler: (requestId: Int, jsonStr: String) -> Unit
    )

    val _nativeRequestHandlerMap = ConcurrentHashMap<String, NativeRequestHandlerInfo>()

    private val pendingNativeRequests = ConcurrentHashMap<Int, CompletableDeferred<String>>()
    private val nextRequestId = AtomicInteger(1)

    /** Runs block in scope for every request of that name; nothing is sent back. */
    fun registerOneWayNativeRequestHandler(requestName: String, scope: CoroutineScope, block: suspend () -> Unit) {
        _nativeRequestHandlerMap[requestName] = NativeRequestHandlerInfo(false) { _, _ ->
            scope.launch { block() }
        }
    }

    /**
     * Decodes each request of that name, runs handler in scope and sends the encoded result back as
     * a Response under the same name and id. A request that fails to decode gets no response.
     */
    inline fun <reified Req, reified Resp> registerTwoWayNativeRequestHandler(
        requestName: String,
        scope: CoroutineScope,
        noinline handler: suspend (Req) -> Resp
    ) {
        _nativeRequestHandlerMap[requestName] = NativeRequestHandlerInfo(true) { requestId, jsonStr ->
            val request = try {
                Json.decodeFromString<Req>(jsonStr)
            } catch (e: Exception) {
                NiaLog._logHandler?.log(NiaLog.defaultChannelName, NiaLogLevel.ERROR,
                    "Failed to decode request '$requestName'.  Details: $e")
                return@NativeRequestHandlerInfo
            }
            scope.launch {
                val responseJson = Json.encodeToString(handler(request))
                managedCallback.ReceiveNativeMessage(MessageModes.Response.toString(), requestName, requestId, responseJson)
            }
        }
    }

    /** Sends a request to the managed side and suspends until its response arrives. */
    suspend fun sendRequest(requestName: String, jsonStr: String): String {
        val requestId = nextRequestId.getAndIncrement()
        val response = CompletableDeferred<String>()
        pendingNativeRequests[requestId] = response
        managedCallback.ReceiveNativeMessage(MessageModes.Request.toString(), requestName, requestId, jsonStr)
        return response.await()
    }

    fun receiveMessage(messageModeStr: String, requestName: String, requestId: Int, jsonStr: String) {
        when (MessageModes.values().firstOrNull { it.name == messageModeStr }) {
            MessageModes.Request -> _nativeRequestHandlerMap[requestName]?.handler?.invoke(requestId, jsonStr)
                ?: log("No handler registered for request '$requestName'")
            MessageModes.Response -> pendingNativeRequests.remove(requestId)?.complete(jsonStr)
                ?: log("No request waits for response '$requestName' with id $requestId")
            null -> log("Unknown message mode '$messageModeStr'")
        }
    }

    private fun log(message: String) {
        if (NiaLog.isLevelEnabled(NiaLog.defaultChannelName, NiaLogLevel.ERROR)) {
            NiaLog._logHandler?.log(NiaLog.defaultChannelName, NiaLogLevel.ERROR, "[ManagedProxy] $message")
        }
    }
}
