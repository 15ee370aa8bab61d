/*
 * Bridges a bound service to native session controllers, declared as external functions, which do
 * the actual session work. A client binds, which builds the foreground notification from the
 * intent's message, and then calls startSession or stopSession with a callback. Each callback is
 * stored and later fired through startCallback or stopCallback. Both clear the callback after
 * invoking it, so a stored callback fires at most once. onCreate and onDestroy set up and tear
 * down the native side around the service's lifetime.
 */
package com.sytenia.background.breadcrumb

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import com.sytenia.background.Notifier
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

class SessionManagerService : Service(), CoroutineScope {
  private val binder = SessionManagerBinder()
  private var notification: Notification? = null
  private var message: String = ""
  private val notifier: Notifier by lazy {
    Notifier(this@SessionManagerService)
  }

  external fun initializeSessionService(context: Context)
  external fun deleteNativeSessionService()
  external fun createSessionController(sessionInfo: SessionInfo): Boolean
  external fun startSessionController(sessionContext: String)
  external fun stopSessionController(sessionContext: String)
  external fun querySessionController(sessionContext: String): SessionState


  /**
   * A second startSession before startCallback runs replaces the stored callback, so the first one
   * never fires.
   */
  var startSessionCallback: ((Boolean) -> Unit)? = null
  var stopSessionCallback: ((Boolean) -> Unit)? = null

  override fun onBind(intent: Intent?): IBinder? {
    // With a null intent the notification keeps its previous value, which is null if no earlier
    // bind supplied one.
    intent?.let {
      message = it.getStringExtra("NotificationMessage") ?: "Session in progress"
      notification = notifier.createNotification(1, null, message)
    }
    return binder
  }

  override fun onCreate() {
    super.onCreate()
    initializeSessionService(this)
  }

  override fun onDestroy() {
    deleteNativeSessionService()
    super.onDestroy()
  }

  fun startSession(sessionInfo: SessionInfo, callback: (Boolean) -> Unit) {
    // The service stays in the foreground until activeSessionsEnded removes it along with the
    // notification.
    startForeground(1, notification)
    startSessionCallback = callback
    createSessionController(sessionInfo).also {
      // If the session controller is created, start it. Otherwise, report failure right away.
      if (it) {
        startSessionController(sessionInfo.context)
      } else {
        startCallback(false)
      }
    }
  }

  fun startCallback(status: Boolean) {
    startSessionCallback?.invoke(status)
    startSessionCallback = null
  }

  fun stopSession(
    sessionContext: String,
    callback: (Boolean) -> Unit
  ) {
    stopSessionCallback = callback
    stopSessionController(sessionContext)
  }

  fun stopCallback(status: Boolean) {
    stopSessionCallback?.invoke(status)
    stopSessionCallback = null
  }

  fun querySession(
    sessionContext: String
  ): SessionState {
    return querySessionController(sessionContext)
  }

  fun activeSessionsEnded() {
    stopForeground(true)
  }

  inner class SessionManagerBinder : Binder() {
    fun getService(): SessionManagerService = this@SessionManagerService
  }

  override val coroutineContext: CoroutineContext
    get() = Dispatchers.Main
}
