/*
 * Wraps the remote member, version-check, VIP, upload and account calls so each one runs through
 * the inherited executeWithState. That call receives both the request lambda and the caller's
 * MutableStateFlow, and returns a nullable ResultBean. Callers follow progress through the state
 * flow they pass in. Only getUserInfo does extra work: on a zero result code it copies the user's
 * category lock and auto-save flags into VideoAutoSaveSettings before returning.
 */
package com.lorbezo.ai.mine

import android.content.Context
import android.net.Uri
import com.lorbezo.ai.bean.AppUpdateBean
import com.lorbezo.ai.bean.CheckUpdate
import com.lorbezo.ai.bean.PersonalCard
import com.lorbezo.ai.bean.ResultBean
import com.lorbezo.ai.bean.User
import com.lorbezo.ai.bean.UserUpdate
import com.lorbezo.ai.bean.VipInfo
import com.lorbezo.ai.network.BaseRepository
import com.lorbezo.ai.network.NetworkClient
import com.lorbezo.ai.network.UiState
import com.lorbezo.ai.util.VideoAutoSaveSettings
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.MultipartBody
import okhttp3.RequestBody
import unnamed.FileUploadUtils

class MineRepository : BaseRepository() {

    /**
     * Built on first access, so no service proxy is created until one of the calls below runs;
     * after that the one instance is reused for this repository.
     */
    private val mineService by lazy { NetworkClient.createService(MineService::class.java) }

    /**
     * 检查更新
     */
    suspend fun checkUpdate(
        checkUpdate: CheckUpdate,
        state: MutableStateFlow<UiState<ResultBean<AppUpdateBean>>>
    ): ResultBean<AppUpdateBean>? {
        return executeWithState(
            apiCall = { mineService.checkUpdate(checkUpdate) },
            state = state
        )
    }

    suspend fun getUserInfo(state: MutableStateFlow<UiState<ResultBean<User>>>): ResultBean<User>? {
        val result = executeWithState(
            apiCall = { mineService.getUserInfo() }, state = state
        )
        // Settings are synced only when the code is 0; a null result or any other code is returned
        // untouched. The lock is on when customerCategory is present and is then passed with its
        // name, while a missing category turns it off with a null name.
        if (result?.code == 0) {
            val user = result.data
            VideoAutoSaveSettings.setCustomerCategoryLocked(
                user.customerCategory != null,
                user.id,
                user.customerCategory?.name
            )
            // Passes the same user.id as the lock call above, together with the server's two
            // auto-save flags for shot and composed videos.
            VideoAutoSaveSettings.updateFromServer(
                user.autoSaveShotVideoToAlbum,
                user.autoSaveComposedVideoToAlbum,
                user.id
            )
        }
        return result
    }

    /**
     * 获取会员信息
     */
    suspend fun getVipInfo(state: MutableStateFlow<UiState<ResultBean<VipInfo>>>): ResultBean<VipInfo>? {
        return executeWithState(
            apiCall = { mineService.getVipInfo() }, state = state
        )
    }

    suspend fun uploadFIle(
        context: Context,
        fileUri: Uri,
        state: MutableStateFlow<UiState<ResultBean<String>>>
    ) {
        // The file's display name, read from the Uri, goes in the text part called path, next to
        // the binary part named file built from the same Uri.
        val path = FileUploadUtils.createTextRequestBody(
            FileUploadUtils.getFileName(
                context,
                fileUri
            )
        )
        val file = FileUploadUtils.createFilePart("file", context, fileUri)
        // The returned result is dropped, so callers can only read the outcome of the upload from
        // state.
        executeWithState(
            apiCall = { mineService.uploadFile(path, file) }, state = state
        )
    }

    suspend fun updateUserInfo(
        nickname: String,
        avatar: String,
        state: MutableStateFlow<UiState<ResultBean<Unit>>>
    ): ResultBean<Unit>? {
        // Sends the given nickname and avatar with a fixed third field of 1.
        return executeWithState(
            apiCall = {
                mineService.updateUserInfo(
                    UserUpdate(
                        nickname,
                        avatar,
                        1
                    )
                )
            }, state = state
        )
    }

    suspend fun updateUserCardInfo(
        personalCard: PersonalCard,
        state: MutableStateFlow<UiState<ResultBean<Unit>>>
    ): ResultBean<Unit>? {
        return executeWithState(
            apiCall = {
                mineService.updateUserCardInfo(personalCard)
            }, state = state
        )
    }

    /**
     * Requests the member delete-user endpoint.
     */
    suspend fun logout(state: MutableStateFlow<UiState<ResultBean<Unit>>>): ResultBean<Unit>? {
        return executeWithState(
            apiCall = {
                mineService.logout()
            }, state = state
        )
    }
}
