/*
 * Reacts to network changes: a new network sends a wake signal, and a lost network cancels the
 * running upload job with PriorityPreemptedException.
 */
package com.lorbezo.ai.util.upload

import android.net.ConnectivityManager
import android.net.Network

class UploadTaskManagerNetworkCallback : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        UploadTaskManager.wakeSignal.trySend(Unit)
    }

    override fun onLost(network: Network) {
        UploadTaskManager.activeUploadJob?.cancel(UploadTaskManager.PriorityPreemptedException())
    }
}
