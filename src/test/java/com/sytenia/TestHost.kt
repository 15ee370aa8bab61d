package com.sytenia

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.internal.zzp
import com.sytenia.background.FitnessSettings
import nativeside.NativeCalls
import org.robolectric.Shadows.shadowOf

/** What the host app and the device do around the library in the tests. */
object TestHost {
    val context: Context get() = ApplicationProvider.getApplicationContext()

    /** Initialises WorkManager as the app's start-up would and forgets earlier native calls. */
    fun start() {
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(SynchronousExecutor())
                .setTaskExecutor(SynchronousExecutor()).build())
        NativeCalls.reset()
    }

    /**
     * Stores a signed-in account holding the Fit scopes as the sign-in service would (its cache is
     * play-services-auth's internal zzp); signOut() clears it.
     */
    fun signIn(email: String = "player@example.com"): GoogleSignInAccount {
        val account = GoogleSignInAccount::class.java.declaredConstructors.single { it.parameterCount == 12 }
            .apply { isAccessible = true }.newInstance(3, "id", null, email, null, null, null, 0L, email,
                FitnessSettings.fitnessOptions.impliedScopes, null, null) as GoogleSignInAccount
        zzp.zzd(context).zzc(GoogleSignInOptions.DEFAULT_SIGN_IN, account)
        return account
    }

    fun signOut() = zzp.zzd(context).clear()

    fun grant(vararg permissions: String) = shadowOf(context as Application).grantPermissions(*permissions)

    fun deny(vararg permissions: String) = shadowOf(context as Application).denyPermissions(*permissions)

    fun workInfos(tag: String): List<WorkInfo> = WorkManager.getInstance(context).getWorkInfosByTag(tag).get()

    /** Lets each enqueued work with tag run once and waits until none of it is running (or until). */
    fun runWork(tag: String, until: () -> Boolean = { workInfos(tag).none { it.state == WorkInfo.State.RUNNING } }) {
        val driver = WorkManagerTestInitHelper.getTestDriver(context)!!
        workInfos(tag).filter { it.state == WorkInfo.State.ENQUEUED }.forEach {
            driver.setAllConstraintsMet(it.id)
            if (it.periodicityInfo != null) driver.setPeriodDelayMet(it.id) else driver.setInitialDelayMet(it.id)
        }
        waitUntil(condition = until)
    }

    /** Idles the paused main looper until condition holds; code under test posts to it. */
    fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        // Counted, as Robolectric's System.currentTimeMillis stands still here.
        var waitedMs = 0L
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(waitedMs < timeoutMs) { "timed out" }
            Thread.sleep(5)
            waitedMs += 5
        }
    }
}
