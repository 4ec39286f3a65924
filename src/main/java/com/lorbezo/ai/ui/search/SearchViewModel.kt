/*
 * Runs script searches for a screen: searchKeyWord wraps keyword and page in a SearchBean and
 * passes it, with the shared listScriptBean flow, to SearchRepository in viewModelScope, which
 * cancels the work when the ViewModel is cleared.
 */
package com.lorbezo.ai.ui.search

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.lorbezo.ai.bean.ResultBean
import com.lorbezo.ai.bean.ScriptBeanList
import com.lorbezo.ai.bean.SearchBean
import com.lorbezo.ai.network.UiState

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class SearchViewModel: ViewModel() {

    private val searchRepository = SearchRepository()

    /**
     * Starts as Loading, before any search has run.
     */
    val listScriptBean = MutableStateFlow<UiState<ResultBean<ScriptBeanList>>>(UiState.Loading)

    private var searchJob: Job? = null

    fun searchKeyWord(keyword: String, pageNo: Int) {
        // Each call launches its own coroutine; a search already running is cancelled first.
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            val searchBean = SearchBean(pageNo = pageNo,keyword = keyword)
            searchRepository.searchScript(searchBean,listScriptBean)
        }
    }


}
