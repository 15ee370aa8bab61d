/*
 * Reports whether the active network is connected; with no active network, activeNetworkInfo is
 * null and the result is false.
 */
package com.sytenia.background.awareness

import android.content.Context
import android.net.ConnectivityManager

class NetworkReachability(private val context: Context) {
    @Suppress("DEPRECATION")
    fun isNetworkReachable(): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }
}
