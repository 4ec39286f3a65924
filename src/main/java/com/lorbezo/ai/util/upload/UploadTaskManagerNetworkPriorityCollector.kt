package com.lorbezo.ai.util.upload

import kotlinx.coroutines.flow.FlowCollector

object UploadTaskManagerNetworkPriorityCollector : FlowCollector<Boolean> {
    // Pre-empt the running upload while high-priority traffic is active, resume otherwise
    override suspend fun emit(value: Boolean) {
        // With no running upload, true does nothing; false always requests a wake.
        if (value) UploadTaskManager.activeUploadJob?.cancel(UploadTaskManager.PriorityPreemptedException()) else UploadTaskManager.wakeSignal.trySend(Unit)
    }
}
