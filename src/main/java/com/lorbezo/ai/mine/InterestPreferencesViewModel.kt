/*
 * Holds the interest-preference screen's state in state flows: the server config, the user's saved
 * preferences, the current gender, age and category selection, the entry type and per-category
 * border colors. Network calls run in viewModelScope and report through three UiState flows, each
 * starting as Loading. updateMyPreferences caches the preferences in MMKV and copies them into the
 * selection flows, which savePreferences later reads to build its request. Each category's color
 * is extracted once per id, with a fixed fallback color when extraction fails.
 */
package com.lorbezo.ai.mine

import android.app.Application
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.lorbezo.ai.bean.MyPreferencesResponse
import com.lorbezo.ai.bean.PreferencesConfigResponse
import com.lorbezo.ai.bean.ResultBean
import com.lorbezo.ai.bean.SavePreferencesRequest
import com.lorbezo.ai.network.UiState
import com.lorbezo.ai.util.ImageColorExtractor
import com.lorbezo.ai.util.MMKVUtils
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class InterestPreferencesViewModel(application: Application) : AndroidViewModel(application) {
    private val repo = InterestPreferencesRepository()

    private val _preferencesConfigResponse = MutableStateFlow<PreferencesConfigResponse?>(null)
    /**
     * Exposed with the mutable type, so callers can also write it directly without going through
     * the update methods.
     */
    val preferencesConfigResponse: MutableStateFlow<PreferencesConfigResponse?> = _preferencesConfigResponse

    private val _myPreferencesResponse = MutableStateFlow<MyPreferencesResponse?>(null)
    val myPreferencesResponse: MutableStateFlow<MyPreferencesResponse?> = _myPreferencesResponse

    private val _selectedGender = MutableStateFlow<String?>(null)
    val selectedGender: MutableStateFlow<String?> = _selectedGender

    private val _selectedAge = MutableStateFlow<String?>(null)
    val selectedAge: MutableStateFlow<String?> = _selectedAge

    /**
     * All selected categories are kept as one string, empty when none are selected.
     */
    private val _selectedCategories = MutableStateFlow("")
    val selectedCategories: MutableStateFlow<String> = _selectedCategories

    /**
     * Stays "login" until setEntryType is called; nothing in this class reads it.
     */
    private val _entryType = MutableStateFlow("login") // 默认 login
    val entryType: MutableStateFlow<String> = _entryType

    // 存储每个category的边框颜色
    private val _categoryColors = MutableStateFlow<Map<String, Color>>(emptyMap())
    val categoryColors: MutableStateFlow<Map<String, Color>> = _categoryColors

    /**
     * All three start as Loading, so observers see Loading before any fetch or save is launched.
     */
    val preferencesConfigState = MutableStateFlow<UiState<ResultBean<PreferencesConfigResponse>>>(UiState.Loading)
    val savePreferencesState = MutableStateFlow<UiState<ResultBean<Unit>>>(UiState.Loading)
    val myPreferencesState = MutableStateFlow<UiState<ResultBean<MyPreferencesResponse>>>(UiState.Loading)

    fun fetchPreferencesConfig() {
        viewModelScope.launch {
            // The flow itself is handed to the repository instead of a result being returned here.
            repo.fetchPreferencesConfig(preferencesConfigState)
        }
    }

    fun updatePreferencesConfig(config: PreferencesConfigResponse?) {
        _preferencesConfigResponse.value = config
    }

    // 更新我的偏好配置
    fun updateMyPreferences(preferences: MyPreferencesResponse?) {
        _myPreferencesResponse.value = preferences
        // 保存到本地存储
        MMKVUtils.put("user_interest_preference", Gson().toJson(preferences))
        // 同步更新选中状态
        preferences?.let {
            _selectedGender.value = it.gender
            _selectedAge.value = it.age
            _selectedCategories.value = it.categories ?: ""
        }
    }

    fun updateSelectedGender(gender: String?) { _selectedGender.value = gender }
    fun updateSelectedAge(age: String?) { _selectedAge.value = age }
    fun updateSelectedCategories(categories: String) { _selectedCategories.value = categories }
    // entryType setter
    fun setEntryType(type: String) { _entryType.value = type }

    fun savePreferences() {
        // The selections are read before launching, so changes made after this call do not reach
        // the request.
        val request = SavePreferencesRequest(_selectedGender.value, _selectedAge.value, _selectedCategories.value)
        viewModelScope.launch {
            repo.savePreferences(request, savePreferencesState)
        }
    }

    fun fetchMyPreferences() {
        viewModelScope.launch {
            repo.fetchMyPreferences(myPreferencesState)
        }
    }

    // 提取并存储category图片的颜色
    fun extractCategoryColor(categoryId: String, iconUrl: String) {
        // Only colors already stored count, so a second call made while the first extraction is
        // still running launches another one.
        if (_categoryColors.value.containsKey(categoryId)) {
            return // 已经提取过了
        }
        viewModelScope.launch {
            try {
                val color = ImageColorExtractor.extractDominantColor(iconUrl)
                // A new map is built and assigned because the flow only emits when its value
                // changes.
                val currentMap = _categoryColors.value.toMutableMap()
                currentMap[categoryId] = color
                _categoryColors.value = currentMap
            } catch (e: Exception) {
                e.printStackTrace()
                // 如果提取失败，使用默认颜色
                val currentMap = _categoryColors.value.toMutableMap()
                // Same color as the default in getCategoryBorderColor, so a failed id looks the
                // same as one not yet extracted.
                currentMap[categoryId] = androidx.compose.ui.graphics.Color(0xFF7514FF)
                _categoryColors.value = currentMap
            }
        }
    }

    // 获取category的边框颜色
    fun getCategoryBorderColor(categoryId: String): Color =
        _categoryColors.value[categoryId] ?: Color(0xFF7514FF) // 默认颜色

}
