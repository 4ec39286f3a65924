/*
 * Collects the high-priority flow, passing each value to
 * UploadTaskManagerNetworkPriorityCollector.
 */
package com.lorbezo.ai.util.upload

class UploadTaskManagerObserveNetworkPriority {
    suspend operator fun invoke() {
        NetworkPriorityCoordinator.isHighPriorityActive.collect(UploadTaskManagerNetworkPriorityCollector)
    }
}
