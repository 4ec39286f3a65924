/*
 * Holds the list of cover templates and fills it once from CoverRepository when the view model is
 * created. covers starts empty and changes only after a successful response with code 0, so
 * observers first see an empty list. Other codes, errors and network errors leave it as it is.
 */
package com.lorbezo.ai.ui.cover

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorbezo.ai.network.ApiResponse
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class CoverStepOneViewModel : ViewModel() {
    private val repository = CoverRepository()

    private val _covers = MutableStateFlow<List<CoverTemplate>>(emptyList())
    val covers: StateFlow<List<CoverTemplate>> = _covers.asStateFlow()

    init {
        loadCovers()
    }

    private fun loadCovers() {
        viewModelScope.launch {
            when (val response = repository.getCoverList()) {
                is ApiResponse.Success -> {
                    if (response.data.code == 0) {
                        // A successful response whose list is null still replaces the covers,
                        // setting them to an empty list.
                        _covers.value = response.data.data.list ?: emptyList()
                    }
                }
                // Failures leave the current list unchanged.
                is ApiResponse.Error -> {
                }
                is ApiResponse.NetworkError -> {
                }
            }
        }
    }
}
