/*
 * Holds the editable state for creating or updating one user script and sends it through a
 * repository. initFromScript seeds the id, title, subtitle and content once and records them as
 * the baseline. hasChanges compares against that baseline, and markSaved moves it forward.
 * createScript and updateScript each refuse a second request while one is in flight, using a
 * triggered flag plus the Loading state, and the repository writes results into the matching flow.
 * The reset methods clear both before another request.
 */
package com.lorbezo.ai.ui.customscript

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorbezo.ai.bean.IDBean
import com.lorbezo.ai.bean.ResultBean
import com.lorbezo.ai.bean.ScriptBean
import com.lorbezo.ai.network.UiState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class CustomScriptEditViewModel : ViewModel() {
    private val repository = CustomScriptRepository()
    /**
     * The script given to initFromScript, kept so that currentScriptForRecord can copy the fields
     * this screen does not edit.
     */
    private var baseScript: ScriptBean? = null
    /**
     * Makes initFromScript one-shot across recompositions and repeated calls.
     */
    private var initialized = false
    private var originalTitle = ""
    private var originalSubTitle = ""
    private var originalContent = ""

    /**
     * Null means a new script; updateScript does nothing until an id is present.
     */
    private val _editId = MutableStateFlow<Int?>(null)
    val editId: StateFlow<Int?> = _editId.asStateFlow()

    private val _title = MutableStateFlow("")
    val title: StateFlow<String> = _title.asStateFlow()

    private val _subTitle = MutableStateFlow("")
    val subTitle: StateFlow<String> = _subTitle.asStateFlow()

    private val _content = MutableStateFlow("")
    val content: StateFlow<String> = _content.asStateFlow()

    private val _createTriggered = MutableStateFlow(false)
    val createTriggered: StateFlow<Boolean> = _createTriggered.asStateFlow()

    /**
     * Starts as Loading, so Loading alone does not mean a request was sent; createTriggered tells
     * the two cases apart.
     */
    private val _createState = MutableStateFlow<UiState<ResultBean<IDBean>>>(UiState.Loading)
    val createState: StateFlow<UiState<ResultBean<IDBean>>> = _createState.asStateFlow()

    private val _updateTriggered = MutableStateFlow(false)
    val updateTriggered: StateFlow<Boolean> = _updateTriggered.asStateFlow()

    private val _updateState = MutableStateFlow<UiState<ResultBean<Unit?>>>(UiState.Loading)
    val updateState: StateFlow<UiState<ResultBean<Unit?>>> = _updateState.asStateFlow()

    fun setEditId(id: Int) {
        _editId.value = id
    }

    /**
     * Makes the current text the baseline, so hasChanges returns false until the next edit.
     */
    fun markSaved() {
        originalTitle = _title.value
        originalSubTitle = _subTitle.value
        originalContent = _content.value
    }

    fun initFromScript(script: ScriptBean?) {
        if (initialized) return
        initialized = true
        baseScript = script
        _editId.value = script?.id
        _title.value = script?.title.orEmpty()
        _subTitle.value = script?.subTitle.orEmpty()
        _content.value = script?.content.orEmpty()
        originalTitle = _title.value
        originalSubTitle = _subTitle.value
        originalContent = _content.value
    }

    fun updateTitle(value: String) {
        // A pasted 12-character title keeps only its first 9 characters. Subtitles share this
        // limit, and content stops at 900.
        _title.value = value.take(9)
    }

    fun updateSubTitle(value: String) {
        _subTitle.value = value.take(9)
    }

    fun updateContent(value: String) {
        _content.value = value.take(900)
    }

    fun createScript() {
        // Only the trimmed copy is sent; the stored field keeps its surrounding spaces.
        val content = _content.value.trim()
        if (content.isBlank()) return
        // A triggered request still in the Loading state is in flight
        if (_createTriggered.value && _createState.value is UiState.Loading) return
        viewModelScope.launch {
            _createTriggered.value = true
            val request = CreateUserScriptRequest(
                id = null,
                title = _title.value,
                subTitle = _subTitle.value,
                content = content
            )
            // The repository receives the mutable flow and puts the outcome into it; until then,
            // the guard above ignores repeat taps.
            repository.createUserScript(request, _createState)
        }
    }

    fun hasChanges(): Boolean {
        return _title.value != originalTitle ||
                _subTitle.value != originalSubTitle ||
                _content.value != originalContent
    }

    fun updateScript() {
        // A new script has no id until setEditId is called.
        val id = _editId.value ?: return
        val content = _content.value.trim()
        if (content.isBlank()) return
        if (_updateTriggered.value && _updateState.value is UiState.Loading) return
        viewModelScope.launch {
            _updateTriggered.value = true
            val request = CreateUserScriptRequest(
                id = id,
                title = _title.value,
                subTitle = _subTitle.value,
                content = content
            )
            repository.updateUserScript(request, _updateState)
        }
    }

    fun currentScriptForRecord(idOverride: Int? = null): ScriptBean {
        // With no override and no id, a new script gets id 0. currentScriptForRecord(42) gives id
        // 42, categoryId 0, shootType 1 and createTime set to now.
        val scriptId = idOverride ?: _editId.value ?: 0
        return ScriptBean(
            id = scriptId,
            categoryId = baseScript?.categoryId ?: 0,
            tags = baseScript?.tags ?: listOf(),
            categories = baseScript?.categories ?: listOf(),
            title = _title.value,
            imgUrlContent = baseScript?.imgUrlContent,
            subTitle = _subTitle.value,
            imgUrl = baseScript?.imgUrl,
            coverImg = baseScript?.coverImg,
            content = _content.value,
            isAgent = baseScript?.isAgent ?: false,
            inAgent = baseScript?.inAgent ?: false,
            createTime = baseScript?.createTime ?: System.currentTimeMillis(),
            logId = baseScript?.logId,
            scriptStatus = baseScript?.scriptStatus,
            scriptType = baseScript?.scriptType,
            shootType = baseScript?.shootType ?: 1,
            taskId = baseScript?.taskId,
            taskStatus = baseScript?.taskStatus,
            scriptId = baseScript?.scriptId ?: 0,
            videos = baseScript?.videos,
        )
    }

    fun resetCreateState() {
        // Clearing the flag is what reopens the guard in createScript, because the state alone is
        // back to Loading.
        _createTriggered.value = false
        _createState.value = UiState.Loading
    }

    fun resetUpdateState() {
        _updateTriggered.value = false
        _updateState.value = UiState.Loading
    }
}
