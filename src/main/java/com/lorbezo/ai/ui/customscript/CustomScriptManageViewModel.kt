/*
 * Holds the custom-script screen's state: the script list and the delete result, both written by
 * the repository, which is handed the mutable flows, plus a set of selected script ids. Deleting
 * sends the current selection, and a result code of zero reloads the list and clears the
 * selection.
 */
package com.lorbezo.ai.ui.customscript

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.lorbezo.ai.bean.ResultBean
import com.lorbezo.ai.bean.ScriptBeanList
import com.lorbezo.ai.network.UiState

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class CustomScriptManageViewModel : ViewModel() {
    private val repository = CustomScriptRepository()

    private val _scriptListState =
        MutableStateFlow<UiState<ResultBean<ScriptBeanList>>>(UiState.Loading)
    val scriptListState: StateFlow<UiState<ResultBean<ScriptBeanList>>> =
        _scriptListState.asStateFlow()

    /**
     * Each change assigns a new set rather than mutating the old one, so StateFlow collectors see
     * a new value.
     */
    private val _selectedIds = MutableStateFlow<Set<Int>>(emptySet())
    val selectedIds: StateFlow<Set<Int>> = _selectedIds.asStateFlow()

    //删除脚本的状态
    private val _deleteState =
        MutableStateFlow<UiState<ResultBean<Unit?>>>(UiState.Loading)
    val deleteState: StateFlow<UiState<ResultBean<Unit?>>> = _deleteState.asStateFlow()

    fun loadScripts() {
        viewModelScope.launch {
            repository.loadUserScripts(_scriptListState)
        }
    }

    /**
     * For example, with {1, 2}, toggling 2 gives {1} and toggling 3 gives {1, 3}.
     */
    fun toggleSelection(id: Int) {
        _selectedIds.value = _selectedIds.value.toMutableSet().apply {
            if (contains(id)) remove(id) else add(id)
        }
    }

    /**
     * Replaces the selection instead of merging with it, and duplicate ids collapse into one
     * entry.
     */
    fun selectAll(ids: List<Int>) {
        _selectedIds.value = ids.toSet()
    }

    fun clearSelection() {
        _selectedIds.value = emptySet()
    }

    fun deleteSelected() {
        // The ids are copied before launching, so changes to the selection during the request
        // don't alter what is sent; an empty selection returns without touching deleteState.
        val ids = _selectedIds.value.toList()
        if (ids.isEmpty()) return
        viewModelScope.launch {
            val result = repository.deleteUserScripts(ids, _deleteState)
            // A null result or a nonzero code leaves the list and the selection as they were.
            result?.let {
                if (it.code == 0) {
                    loadScripts()
                    clearSelection()
                }
            }
        }
    }
}
