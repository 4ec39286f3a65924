/*
 * Exposes settings-screen requests (update check, user and VIP info, file upload, profile and card
 * edits, system config) as coroutine launches whose results land in per-request state flows. Each
 * public action starts a coroutine in viewModelScope and passes the repository call the matching
 * MutableStateFlow, so the screen collects those flows rather than return values. Coroutines are
 * cancelled when the ViewModel is cleared.
 */
package com.lorbezo.ai.mine

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lorbezo.ai.MyApp
import com.lorbezo.ai.bean.AppUpdateBean
import com.lorbezo.ai.bean.CheckUpdate
import com.lorbezo.ai.bean.PersonalCard
import com.lorbezo.ai.bean.ResultBean
import com.lorbezo.ai.bean.SysConfigInfo
import com.lorbezo.ai.bean.User
import com.lorbezo.ai.bean.VipInfo
import com.lorbezo.ai.common.CommonRepository
import com.lorbezo.ai.network.UiState
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

class SettingViewModel(application: Application) : AndroidViewModel(application) {
    private val repo = MineRepository()

    private val commonRepo = CommonRepository()
    /**
     * Every state flow starts as Loading, so a collector sees Loading before the matching request
     * has ever been made.
     */
    val checkUpdateState = MutableStateFlow<UiState<ResultBean<AppUpdateBean>>>(UiState.Loading)
    val userInfoState = MutableStateFlow<UiState<ResultBean<User>>>(UiState.Loading)
    val vipInfoState = MutableStateFlow<UiState<ResultBean<VipInfo>>>(UiState.Loading)
    val uploadFileState = MutableStateFlow<UiState<ResultBean<String>>>(UiState.Loading)
    val updateUserState = MutableStateFlow<UiState<ResultBean<Unit>>>(UiState.Loading)
    val updateUserCardState = MutableStateFlow<UiState<ResultBean<Unit>>>(UiState.Loading)

    val sysConfigInfoState = MutableStateFlow<UiState<ResultBean<SysConfigInfo>>>(UiState.Loading)

    fun checkUpdate() {
        // The version is read synchronously before launching. isDebug is fixed at 0 regardless of
        // build type.
        val checkUpdate = CheckUpdate(platform = "android", version = getVersionName(), isDebug = 0)
        viewModelScope.launch {
            repo.checkUpdate(checkUpdate, checkUpdateState)
        }
    }

    fun getUserInfo() {
        viewModelScope.launch {
            repo.getUserInfo(userInfoState)
        }
    }

    fun getVipInfo() {
        viewModelScope.launch {
            repo.getVipInfo(vipInfoState)
        }
    }

    fun uploadFile(context: Context, uri: Uri) {
        viewModelScope.launch {
            repo.uploadFIle(context, uri, uploadFileState)
        }
    }

    fun updateUserInfo(nickname: String, avatar: String) {
        viewModelScope.launch {
            repo.updateUserInfo(nickname, avatar, updateUserState)
        }
    }

    /**
     * Returns "" when the package reports a null versionName and "unknown" when the package lookup
     * throws, so callers always get a non-null string.
     */
    fun getVersionName(): String {
        return try {
            val packageInfo = getApplication<MyApp>().packageManager
                .getPackageInfo(getApplication<MyApp>().packageName, 0)
            packageInfo.versionName ?: ""
        } catch (e: Exception) {
            "unknown"
        }
    }

    fun updateUserCardInfo(personalCard: PersonalCard) {
        viewModelScope.launch {
            repo.updateUserCardInfo(personalCard, updateUserCardState)
        }
    }

    /**
     * System config goes through CommonRepository rather than MineRepository, but still reports
     * into this ViewModel's own flow.
     */
    fun getSysConfigInfo() {
        viewModelScope.launch {
            commonRepo.getSysConfigInfo(sysConfigInfoState)
        }
    }

}
