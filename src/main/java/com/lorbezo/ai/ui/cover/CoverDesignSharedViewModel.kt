/*
 * Holds state shared across the cover-design screens (template index, video path, cover and album
 * bitmaps, script bean and fetched template detail) as read-only StateFlows backed by private
 * MutableStateFlows that only this class writes. The update methods set values directly.
 * loadCoverInfo is the only path that reaches the network: it asks CoverRepository for a
 * template's detail and publishes it to selectedCoverInfo. It then makes sure that template's pag
 * file exists under the external cache, starting a download only when no file of the derived name
 * is present. Nothing here resets state, so values last as long as the ViewModel.
 */
package com.lorbezo.ai.ui.cover

import android.content.Context
import android.graphics.Bitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorbezo.ai.bean.ScriptBean
import com.lorbezo.ai.network.ApiResponse
import com.lorbezo.ai.util.FileDownloadManager
import com.lorbezo.ai.util.LogUtil
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 封面设计页面共享 ViewModel，管理选中的模板索引、视频路径等状态
 */
class CoverDesignSharedViewModel : ViewModel() {

    /**
     * One repository per ViewModel instance; its service is built lazily on the first request.
     */
    private val repository = CoverRepository()

    /**
     * Null until updateSelectedTemplate gives a value; passing null clears the selection again.
     */
    private val _selectedTemplateIndex = MutableStateFlow<Int?>(null)
    val selectedTemplateIndex: StateFlow<Int?> = _selectedTemplateIndex.asStateFlow()

    /**
     * The empty string means no video path has been set; no check is made on the path's content.
     */
    private val _videoPath = MutableStateFlow<String>("")
    val videoPath: StateFlow<String> = _videoPath.asStateFlow()

    private val _coverBitmap = MutableStateFlow<Bitmap?>(null)
    val coverBitmap: StateFlow<Bitmap?> = _coverBitmap.asStateFlow()

    private val _albumBitmap = MutableStateFlow<Bitmap?>(null)
    val albumBitmap: StateFlow<Bitmap?> = _albumBitmap.asStateFlow()
    private val _scriptBean = MutableStateFlow<ScriptBean?>(null)
    val scriptBean: StateFlow<ScriptBean?> = _scriptBean.asStateFlow()
    // 选中的封面模板完整信息
    private val _selectedCoverInfo = MutableStateFlow<CoverTemplate?>(null)
    val selectedCoverInfo: StateFlow<CoverTemplate?> = _selectedCoverInfo.asStateFlow()

    fun updateSelectedTemplate(index: Int?) {
        _selectedTemplateIndex.value = index
    }

    fun updateVideoPath(path: String) {
        _videoPath.value = path
    }

    fun updateCoverBitmap(bitmap: Bitmap?) {
        _coverBitmap.value = bitmap
    }

    fun updateAlbumBitmap(bitmap: Bitmap?) {
        _albumBitmap.value = bitmap
    }

    fun updateScriptBean(bean:ScriptBean?){
        _scriptBean.value = bean
    }
    /**
     * 根据封面模板 ID 请求详情，成功后更新 [selectedCoverInfo]，
     * 并在缓存目录中不存在对应 pag 文件时下载该文件。
     */
    fun loadCoverInfo(id: Int,context: Context) {
        // Runs in viewModelScope, so the work is cancelled when the ViewModel is cleared; each
        // call starts its own coroutine, so overlapping calls can finish in any order and the last
        // to finish sets selectedCoverInfo.
        viewModelScope.launch {
            // Only a Success whose business code is 0 changes state; Error and NetworkError are
            // just logged.
            when (val response = repository.getCoverDetail(id)) {
                is ApiResponse.Success -> {
                    val body = response.data
                    LogUtil.d("CoverDesignSharedViewModel", "getCoverDetail success, code=${body.code}")
                    // A transport success can still carry a non-zero code; such responses are
                    // logged and leave the previous selectedCoverInfo in place.
                    if (body.code == 0) {
                        val coverInfo = body.data
                        _selectedCoverInfo.value = coverInfo
                        LogUtil.d("CoverDesignSharedViewModel","coverId=${coverInfo.id} coverPagUrl=${coverInfo.pagUrl}")
                        // orEmpty makes a null pagUrl behave like an empty one, so both skip the
                        // download.
                        val pagUrlStr = coverInfo.pagUrl.orEmpty()
                        if(pagUrlStr.isNotEmpty()){
                            // The cache name joins the template id with the URL's last segment, so
                            // templates sharing a file name get separate cache entries.
                            val fileName  = buildString {
                                val lastSlash = pagUrlStr.lastIndexOf('/')
                                val lastDot = pagUrlStr.lastIndexOf('.')
                                // Example: id 7 with a URL ending "/files/intro.pag" gives
                                // baseName "intro" and "cover_7_intro.pag"; a URL ending
                                // "/v1.2/anim" has its last dot before the last slash, so baseName
                                // is empty and the name becomes "cover_7.pag".
                                val baseName =
                                    if (lastDot > lastSlash && lastDot > 0) pagUrlStr.substring(lastSlash + 1, lastDot)
                                    else ""

                                if(baseName.isNotEmpty()) {
                                    append("cover_").append(coverInfo.id).append("_")
                                    append(baseName)
                                    append(".pag")

                                }else{
                                    append("cover_").append(coverInfo.id).append(".pag")
                                }
                            }

                            // externalCacheDir is null when external storage is unavailable, and
                            // File with a null parent then resolves "cover_pag" as a relative
                            // path.
                            val dir = File(context.externalCacheDir, "cover_pag")
                            val existedBefore = dir.exists()
                            if (!existedBefore) {
                                // The mkdirs result is only logged; the code goes on to the file
                                // check whether or not creation worked.
                                val created = dir.mkdirs()
                                LogUtil.d("CoverDesignSharedViewModel", "create cover_pag dir=${dir.absolutePath}, before=${existedBefore}, created=${created}, nowExists=${dir.exists()}",)
                            }else{
                                LogUtil.d("CoverDesignSharedViewModel", "cover_pag dir already exists=${dir.absolutePath}")

                            }
                            val target = File(dir, fileName)
                            // Presence alone counts as cached: an existing file of this name is
                            // reused whatever its size or the current URL, and no download starts.
                            val existsBefore = target.exists()
                            LogUtil.d("CoverDesignSharedViewModel", "cover pag file path=${target.absolutePath}, existsBefore=${existsBefore}",)
                            if (!existsBefore) {
                                LogUtil.d("CoverDesignSharedViewModel", "invoke FileDownloadUtil.downloadToFile, url=${pagUrlStr}",)
                                // The outcome only reaches the callbacks, which just log; nothing
                                // in this ViewModel records whether the pag file is ready.
                                FileDownloadManager.download(
                                    url = pagUrlStr,
                                    destFile = target,
                                    onSuccess = { filePath ->
                                        LogUtil.d("CoverDesignSharedViewModel", "after download, filePath=$filePath exists=${target.exists()}, size=${target.length()}",)
                                    },
                                    onFailure = { ex ->
                                        LogUtil.e("CoverDesignSharedViewModel", "download cover pag failed, url=${pagUrlStr} path=${target.absolutePath}", ex,
                                        )
                                    }
                                )
                            }

                        }else{
                            LogUtil.d("CoverDesignSharedViewModel", "pagUrl is empty, skip download")
                        }
                    }
                }
                is ApiResponse.Error -> {
                    LogUtil.e("CoverDesignSharedViewModel", "getCoverDetail error code=${response.code} msg=${response.message}")
                }
                is ApiResponse.NetworkError -> {
                    LogUtil.e("CoverDesignSharedViewModel", "getCoverDetail network error")
                }
            }
        }
    }
}
