/*
 * Holds two UI selections in process memory so fragments can restore them; clearAllStates resets
 * them to 1 and false, and they are lost when the process ends.
 */
package com.lorbezo.ai.util

object FragmentStateManager {
    private var myProductCheckBoxSelected = 1 // 保存选中状态
    private var recordFragmentSelected = false // 保存选中状态

    fun saveMyProductCheckBoxState(status: Int) {
        myProductCheckBoxSelected = status
    }

    fun getMyProductCheckBoxState(): Int {
        return myProductCheckBoxSelected
    }

    fun saveRecordFragmentState(isNeedRecord: Boolean) {
        recordFragmentSelected = isNeedRecord
    }

    fun getRecordFragmentState(): Boolean {
        return recordFragmentSelected
    }

    // 清空所有状态
    fun clearAllStates() {
        recordFragmentSelected = false
        myProductCheckBoxSelected = 1
    }
}
