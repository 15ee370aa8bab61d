/*
 * SessionManager holds start and stop requests for sessions until a SessionManagerService is
 * bound, binding to it on demand. It runs each request on a single-thread dispatcher and reports
 * the outcome through native callbacks. perform either runs an operation at once when bound, or
 * queues it and starts binding. onServiceConnected drains the queue, and onServiceDisconnected
 * fails every queued command. Sessions must be registered with createSession first, otherwise
 * their callback reports false.
 */
package com.sytenia.background.breadcrumb

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import java.util.Queue
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Semaphore
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch

class SessionManager(context: Context) : CoroutineScope {

  /**
   * One thread for the manager's lifetime runs every command in turn, so an operation waits for
   * the service to report the one before it.
   */
  override val coroutineContext: CoroutineContext = run {
    val prodExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    prodExecutor.asCoroutineDispatcher()
  }

  var context: Context = context
  private var serviceBound = false
  private var bindCalled = false
  /**
   * Commands wait here while unbound, and are either replayed in order by processCommandQueue or
   * failed by clearCommandQueue.
   */
  private var commandQueue: Queue<SessionCommand> = ConcurrentLinkedQueue()
  /**
   * Keyed by session context; createSession replaces an existing entry only when its session is
   * not reported active.
   */
  private var sessions = mutableMapOf<String, SessionInfo>()
  /**
   * Each createSession overwrites this, and it is sent only with the next bind request, so the
   * latest value set before binding is used.
   */
  private var notificationMessage: String? = null
  private lateinit var managerService: SessionManagerService

  /**
   * Each replayed perform launches its own coroutine, and those run one after another on the same
   * thread.
   */
  private fun processCommandQueue() {
    launch {
      var command = commandQueue.poll()
      while (command != null) {
        perform(command.operation, command.context)
        command = commandQueue.poll()
      }
    }
  }

  /**
   * Empties the queue by reporting every pending command as failed.
   */
  private fun clearCommandQueue() {
    var command = commandQueue.poll()
    while (command != null) {
      when (command.operation) {
        SessionOperation.START -> {
          startSessionCallback(command.context, false)
        }
        SessionOperation.STOP -> {
          stopSessionCallback(command.context, false)
        }
      }
      command = commandQueue.poll()
    }
  }

  private fun bindSessionManagerService() {
    // Stops a second bind request while one is pending; onServiceDisconnected resets it so a later
    // perform can bind again.
    if (bindCalled) return
    bindCalled = true

    val serviceIntent = Intent(context, SessionManagerService::class.java)

    notificationMessage?.let { message ->
      serviceIntent.putExtra("NotificationMessage", message)
    }

    context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)
  }

  private val serviceConnection = object : ServiceConnection {
    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
      // With a null binder serviceBound stays false, so commands remain queued.
      if (service == null) return
      val binder = service as SessionManagerService.SessionManagerBinder
      managerService = binder.getService()
      serviceBound = true

      processCommandQueue()
    }

    override fun onServiceDisconnected(name: ComponentName?) {
      serviceBound = false
      bindCalled = false

      clearCommandQueue()
    }
  }

  fun createSession(sessionInfo: SessionInfo): Boolean {
    val sessionContext = sessionInfo.context
    notificationMessage = sessionInfo.notificationMessage
    // Example: if "a" is registered and the service reports it active, this returns false and
    // keeps the old info; while unbound, querySession reports inactive, so the entry is replaced.
    if (sessions[sessionContext] != null) {
      val sessionState = querySession(sessionContext)
      if (sessionState.sessionActive) {
        return false
      }
    }
    sessions[sessionContext] = sessionInfo

    return true
  }

  fun startSession(sessionContext: String) {
    perform(SessionOperation.START, sessionContext)
  }

  fun stopSession(sessionContext: String) {
    perform(SessionOperation.STOP, sessionContext)
  }

  fun querySession(sessionContext: String): SessionState {
    // Until the service is bound, report the session as inactive
    if (!serviceBound) {
      return SessionState(0, false)
    }
    return managerService.querySession(sessionContext)
  }

  private fun perform(operation: SessionOperation, sessionContext: String) {
    launch {
      // The check runs inside the coroutine, so it sees the binding state at execution time, not
      // at call time.
      if (serviceBound) {
        if (!sessions.containsKey(sessionContext)) {
          performCallback(operation, sessionContext, false)
          return@launch
        }

        val result = performOperation(operation, sessionContext)
        performCallback(operation, sessionContext, result)

        // Picks up commands queued while this operation was blocked waiting for the service.
        processCommandQueue()
      } else {
        // Once connected, processCommandQueue replays this command through perform.
        commandQueue.add(SessionCommand(operation, sessionContext))
        bindSessionManagerService()
      }
    }
  }

  private fun performOperation(operation: SessionOperation, operationContext: String): Boolean {

    // Starting at zero permits, acquire waits for the single release made by statusCallback.
    val signal = Semaphore(0)
    var operationStatus = false

    val statusCallback = fun(status: Boolean) {
      operationStatus = status
      signal.release()
    }

    when (operation) {
      SessionOperation.START -> {
        // An unregistered session returns false without calling the service, so nothing waits on
        // the semaphore.
        val sessionInfo = sessions[operationContext] ?: return false

        managerService.startSession(sessionInfo, statusCallback)
      }
      SessionOperation.STOP -> managerService.stopSession(operationContext, statusCallback)
    }

    // Block until the service reports the status of the operation
    signal.acquire()
    return operationStatus
  }

  private fun performCallback(
    operation: SessionOperation,
    operationContext: String,
    status: Boolean
  ) {
    when (operation) {
      SessionOperation.START -> {
        startSessionCallback(operationContext, status)
      }
      SessionOperation.STOP -> {
        stopSessionCallback(operationContext, status)
      }
    }
  }

  /**
   * Receives false for unregistered sessions, failed operations and commands dropped on
   * disconnect.
   */
  external fun startSessionCallback(sessionContext: String, result: Boolean)

  external fun stopSessionCallback(sessionContext: String, result: Boolean)
}
