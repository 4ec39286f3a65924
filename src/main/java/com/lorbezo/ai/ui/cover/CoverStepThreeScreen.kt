/*
 * Builds the last cover-design step. It shows the chosen cover bitmap with a PAG template drawn
 * over it: the user edits the template's text layers, and its image layers carry the cover and a
 * body cut-out. Input arrives through the shared view model's flows. The screen finds a PAG file
 * already in the cache, uploads the cover for body segmentation, renders the chosen outline effect
 * onto the cut-out and puts it into the PAG image layers before the preview appears. Initial texts
 * come from resolveAppliedCoverText, which draws on the script, the stored nickname, config
 * defaults or the PAG's own text. Edits made in PagTextEditorPanel go into the shared configTexts
 * list and from there back into the PAG view. On the done action, saveCoverWithPagToGallery
 * composes the same texts and portrait on a single-thread executor and writes a PNG through
 * MediaStore. When there is a video path, it also fits the image to the video's size and stores it
 * as a sidecar before the finish callback runs.
 */
package com.lorbezo.ai.ui.cover

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.XXPermissions
import com.hjq.permissions.permission.PermissionLists
import com.hjq.permissions.permission.base.IPermission
import com.lorbezo.ai.R
import com.lorbezo.ai.ui.compose.LoadingDialog
import com.lorbezo.ai.ui.compose.extensions.clickableNoIndication
import com.lorbezo.ai.ui.cover.effect.CoverPortraitEffect
import com.lorbezo.ai.ui.cover.effect.CoverPortraitEffectRenderer
import com.lorbezo.ai.util.MMKVUtils
import com.lorbezo.ai.util.MediaStoreHelper
import com.lorbezo.ai.util.ToastUtil
import com.lorbezo.ai.util.aliyun.OSSManager
import com.lorbezo.ai.util.permission.PermissionDescription
import com.lorbezo.ai.util.permission.PermissionInterceptor
import com.lorbezo.ai.util.segment.SegmentUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.libpag.PAGFile
import org.libpag.PAGView
import java.io.File
import java.net.URL
import java.util.concurrent.Executors
import android.content.ContentValues
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.lorbezo.ai.util.LogUtil
import com.lorbezo.ai.util.VideoUtil
import com.lorbezo.ai.util.pag.PagUtil
import org.libpag.PAGImage
import org.libpag.PAGLayer
import android.graphics.Canvas
import com.google.gson.Gson
import com.lorbezo.ai.bean.PersonalCard
import com.lorbezo.ai.bean.ScriptBean
import java.util.concurrent.ExecutorService
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue

/**
 * Menu entries for the effect switch. A config's stroke value is used as a position in this list
 * by resolveInitialPersonEffect, so reordering entries changes which effect a stored stroke number
 * selects. displayLabel finds an entry by the class of its effect.
 */
private val personFrontEffectOptions = listOf(
    PersonFrontEffectOption("不描边", CoverPortraitEffect.PersonFront.None()),
    PersonFrontEffectOption("光滑描边", CoverPortraitEffect.PersonFront.Smooth()),
    PersonFrontEffectOption("撕纸描边", CoverPortraitEffect.PersonFront.TearPaper()),
    PersonFrontEffectOption("粗糙描边", CoverPortraitEffect.PersonFront.Rough()),
    PersonFrontEffectOption("向左偏移描边", CoverPortraitEffect.PersonFront.LeftOffset())
)

/**
 * State falls into two groups. The PAG text state is keyed on coverInfo and the portrait state is
 * keyed on coverBitmap, so choosing another template or another cover resets only the matching
 * group and restarts only the matching effects.
 */
@Composable
fun CoverStepThreeScreen(
    sharedViewModel: CoverDesignSharedViewModel,
    viewModel: CoverStepThreeViewModel,
    onBackClick: () -> Unit,
    onFinishClick: () -> Unit,
) {
    // The four shared flows are collected as Compose state. A change in coverInfo or coverBitmap
    // re-keys the remembered state below and restarts the LaunchedEffects that use it.
    val coverBitmap by sharedViewModel.coverBitmap.collectAsState()
    val coverInfo by sharedViewModel.selectedCoverInfo.collectAsState()
    val videoPath by sharedViewModel.videoPath.collectAsState()
    val scriptBean by sharedViewModel.scriptBean.collectAsState()

    val context = LocalContext.current
    // Saving needs an Activity for runOnUiThread and for the permission request. When the context
    // is not an Activity, the done action skips saving and only calls onFinishClick.
    val activity = context as? Activity

    val pagPathState = remember { mutableStateOf<String?>(null) }
    val configs = coverInfo?.configs ?: emptyList()
    // Holds one text slot per config, in config order, image configs included, so an index into
    // configs is always a valid index here too. The AndroidView factory later overwrites the slots
    // of text configs that have a pagIndex with their resolved initial text.
    val configTexts = remember(coverInfo) {
        mutableStateListOf<String>().apply { configs.forEach { add(it.defaultValue ?: "") } }
    }
    // PAG 文件中各文本层自带的文字，重置时使用
    val pagDefaultTexts = remember(coverInfo) {
        // Filled by the AndroidView factory. Slots stay empty for image configs and for configs
        // without a pagIndex. The restore action passes these texts to resolveInitialCoverText as
        // the last fallback.
        mutableStateListOf<String>().apply { configs.forEach { add("") } }
    }
    val showEditor = remember(configs) { mutableStateOf(false) }
    val isLoading = remember { mutableStateOf(false) }
    // Read once per composition from the persisted person-card JSON. It is empty when nothing is
    // stored or parsing fails, and then a "name" field falls back to its defaults.
    val userNickname = remember { readPersistedUserNickname() }
    // A plain copy of configTexts, read during composition so that every edit recomposes the
    // screen. Each copy goes to the AndroidView update block, which reapplies the texts to the
    // live PAG file.
    val appliedTexts = remember(configTexts) { derivedStateOf { configTexts.toList() } }.value
    // Both refs are set by the AndroidView factory and update blocks. They are read by the render
    // effect, refreshPagPreview and the restore action. pagFileRef is also a key of the render
    // effect, so the PAG file becoming available triggers the first image-layer replacement.
    val pagViewRef = remember { mutableStateOf<PAGView?>(null) }
    val pagFileRef = remember { mutableStateOf<PAGFile?>(null) }
    // hasImageLayer decides whether the screen waits for segmentation and whether saving uses
    // composeImageLayerCover. hasPersonLayer only gates the effect switch.
    val hasImageLayer = configs.any { it.coverType.equals("image", ignoreCase = true) }
    val hasPersonLayer = configs.any { isImageConfig(it) && it.fieldName.equals("person", ignoreCase = true) }

    // The segmented state holds the raw cut-out scaled to the cover's size, and the effected state
    // holds it after the outline effect. Both stay null until their effect finishes, and they
    // remain null after a failure.
    val segmentedPortraitBitmapState = remember(coverBitmap) { mutableStateOf<Bitmap?>(null) }
    val effectedPortraitBitmapState = remember(coverBitmap) { mutableStateOf<Bitmap?>(null) }
    val portraitLoadingState = remember(coverBitmap) { mutableStateOf(false) }
    val portraitErrorState = remember(coverBitmap) { mutableStateOf<String?>(null) }
    // 没有图片层时无需等待人像处理
    val imageLayerReady = remember(coverBitmap) { mutableStateOf(!hasImageLayer) }
    // The starting effect comes from the person config's stroke number. Because it is keyed on
    // coverInfo, a new template re-reads the effect, while the user's pick survives other
    // recompositions.
    val currentEffectState = remember(coverInfo) {
        mutableStateOf<CoverPortraitEffect>(resolveInitialPersonEffect(configs))
    }
    // Read once from MMKV, defaulting to false. When the value is false, the effect menu is hidden
    // and the effect stays the one chosen by stroke.
    val enableEffectSwitch = remember { MMKVUtils.getBoolean("cover_person_effect_switch_enabled", false) }

    // 查找本地缓存的 PAG 模板文件
    LaunchedEffect(coverInfo) {
        // The template is only looked up in the cache here, never fetched. The path stays null, so
        // the screen shows the plain cover with no overlay, unless a file with the expected name
        // already exists. Example: template id 7 with a pagUrl ending in "/abc.pag" gives baseName
        // "abc" and looks for "cover_7_abc.pag" in externalCacheDir/cover_pag.
        val template = coverInfo
        val pagUrl = template?.pagUrl ?: ""
        if (template != null && pagUrl.isNotEmpty()) {
            var baseName = ""
            val slash = pagUrl.lastIndexOf('/')
            val dot = pagUrl.lastIndexOf('.')
            if (dot > slash && dot > 0) baseName = pagUrl.substring(slash + 1, dot)
            val dir = File(context.externalCacheDir, "cover_pag")
            val name = if (baseName.isNotEmpty()) "cover_${template.id}_$baseName.pag" else "cover_${template.id}.pag"
            val candidate = File(dir, name)
            pagPathState.value = if (candidate.exists()) candidate.absolutePath else null
        } else {
            pagPathState.value = null
        }
    }

    val currentCoverBitmap = coverBitmap
    val segmentDoneState = remember(coverBitmap) { mutableStateOf(false) }

    // 上传封面图并做人像分割
    LaunchedEffect(currentCoverBitmap, hasImageLayer) {
        // Templates without an image layer skip the upload. imageLayerReady started as true for
        // them, so they never wait.
        if (!hasImageLayer) return@LaunchedEffect
        val bitmap = currentCoverBitmap ?: return@LaunchedEffect
        // The keys can fire again on recomposition. The done and loading flags keep upload and
        // segmentation to one run per cover bitmap, and both flags are re-created when the bitmap
        // changes.
        if (segmentDoneState.value || portraitLoadingState.value) return@LaunchedEffect
        portraitLoadingState.value = true
        portraitErrorState.value = null
        try {
            var uploadedUrl: String? = null
            var uploadError: String? = null
            // The object key combines the stored user id with the current time in milliseconds.
            // The captured values are read as soon as this call returns, so only callbacks that
            // have run by then count. With no URL and no error message, the code throws an
            // unknown-error message, which lands in the catch.
            OSSManager.uploadBitmap(
                "cover/human_segment/input_image/" + MMKVUtils.getInt("user_id") + "_" + System.currentTimeMillis() + ".jpeg",
                bitmap,
                onSuccess = { url -> uploadedUrl = url },
                onFailure = { err -> uploadError = err },
            )
            if (uploadError != null || uploadedUrl.isNullOrEmpty()) {
                throw IllegalStateException("上传失败: ${uploadError ?: "未知错误"}")
            }

            var segmentedUrl: String? = null
            var segmentError: String? = null
            // Uses the same capture pattern as the upload. A segmentation failure shows a toast
            // and returns instead of throwing, and the finally block still marks segmentation as
            // done.
            SegmentUtil.segmentBody(
                uploadedUrl!!,
                onSuccess = { url -> segmentedUrl = url },
                onFailure = { err -> segmentError = err },
            )
            if (segmentError != null || segmentedUrl.isNullOrEmpty()) {
                portraitErrorState.value = segmentError
                ToastUtil.showShortMessage(context, segmentError ?: "人像分割失败")
                return@LaunchedEffect
            }

            // The image is downloaded and decoded on the IO dispatcher. If decoding returns null,
            // the segmented state stays null, and the render effect then treats it like a failed
            // segmentation.
            val downloaded = withContext(Dispatchers.IO) {
                URL(segmentedUrl).openStream().use { BitmapFactory.decodeStream(it) }
            }
            if (downloaded != null) {
                // The cut-out is resized to the cover's exact size so it lines up pixel for pixel
                // with the background layer. Example: a 540x960 result for a 1080x1920 cover is
                // scaled up by 2.
                val scaled = if (downloaded.width != bitmap.width || downloaded.height != bitmap.height) {
                    Bitmap.createScaledBitmap(downloaded, bitmap.width, bitmap.height, true)
                } else {
                    downloaded
                }
                segmentedPortraitBitmapState.value = scaled
            }
        } catch (t: Throwable) {
            portraitErrorState.value = t.message
            ToastUtil.showShortMessage(context, t.message ?: "")
        } finally {
            portraitLoadingState.value = false
            segmentDoneState.value = true
        }
    }

    // 按当前效果渲染人像并替换 PAG 图片层
    LaunchedEffect(
        segmentedPortraitBitmapState.value,
        currentEffectState.value,
        pagFileRef.value,
        segmentDoneState.value,
        currentCoverBitmap,
    ) {
        // Reruns when the cut-out, the chosen effect, the PAG file, the done flag or the cover
        // changes. It waits for segmentation to finish so it never marks the image layer ready too
        // early.
        if (!hasImageLayer) return@LaunchedEffect
        val bitmap = currentCoverBitmap ?: return@LaunchedEffect
        if (!segmentDoneState.value) return@LaunchedEffect
        val segmented = segmentedPortraitBitmapState.value
        val rendered =
            if (segmented != null) {
                val effect = currentEffectState.value
                // The outline parameters come from the cut-out and the effect's outline, which is
                // None for PersonBehind. The pixel work runs on the Default dispatcher, off the
                // main thread.
                val outlineParams = CoverPortraitEffectRenderer.defaultOutlineParams(segmented, effect.toOutline())
                withContext(Dispatchers.Default) {
                    CoverPortraitEffectRenderer.renderPortraitLayer(segmented, effect, outlineParams)
                }
            } else {
                null
            }
        effectedPortraitBitmapState.value = rendered
        // Set before the PAG file check, so the preview appears even when no file is loaded yet.
        // When the file arrives, pagFileRef reruns this effect, which then does the layer
        // replacement.
        imageLayerReady.value = true
        val file = pagFileRef.value
        if (file != null) {
            // After new images are swapped in, playback restarts at frame 0 so the change is
            // visible at once.
            replacePagImageLayers(file, configs, bitmap, rendered)
            val view = pagViewRef.value
            if (view != null) {
                view.setProgress(0.0)
                view.play()
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp),
        ) {
            Image(
                painterResource(id = R.mipmap.icon_back),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .height(44.dp)
                    .padding(horizontal = 12.dp, vertical = 10.dp)
                    .clickableNoIndication { onBackClick() },
                contentScale = ContentScale.Fit,
            )
            Text(
                text = "封面制作3/3",
                modifier = Modifier.align(Alignment.Center),
                color = Color(0xFF1B243E),
                fontSize = 18.sp,
                fontWeight = FontWeight.Medium,
            )
            Box(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .height(44.dp)
                    .clickableNoIndication {
                        // State values are captured at the moment of the click. The portrait
                        // passed to the save is the effected one, or null when segmentation
                        // failed. configTexts is passed as the live list.
                        val act = activity
                        val bitmap = coverBitmap
                        val pagPath = pagPathState.value
                        val path = videoPath
                        if (act != null && bitmap != null) {
                            val portrait = effectedPortraitBitmapState.value
                            // Invoked by the save worker, which posts to the UI thread. It clears
                            // the saving dialog and leaves the screen only when the save reports
                            // success. With a video path, success also requires the sidecar to be
                            // saved.
                            val onSaved: (Boolean) -> Unit = { success ->
                                act.runOnUiThread {
                                    isLoading.value = false
                                    if (success) onFinishClick()
                                }
                            }
                            val permission: IPermission = PermissionLists.getWriteExternalStoragePermission()
                            // From Android Q, or if the permission is already granted, saving
                            // starts at once. Otherwise it is requested first.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || XXPermissions.isGrantedPermissions(act, listOf(permission))) {
                                isLoading.value = true
                                saveCoverWithPagToGallery(act, bitmap, pagPath, configs, configTexts, path, hasImageLayer, portrait, onSaved)
                            } else {
                                // Reached only below Android Q when the write permission is
                                // missing. The interceptor and description objects handle the
                                // request's UI.
                                XXPermissions.with(act)
                                    .permission(permission)
                                    .interceptor(PermissionInterceptor())
                                    .description(PermissionDescription())
                                    .request(
                                        object : OnPermissionCallback {
                                            override fun onResult(grantedList: List<IPermission>, deniedList: List<IPermission>) {
                                                // If any permission is denied, nothing happens: the
                                                // loading flag is never set and the screen stays
                                                // where it is.
                                                if (deniedList.isEmpty()) {
                                                    isLoading.value = true
                                                    saveCoverWithPagToGallery(act, bitmap, pagPath, configs, configTexts, path, hasImageLayer, portrait, onSaved)
                                                }
                                            }
                                        },
                                    )
                            }
                        } else {
                            // Without an Activity or a cover bitmap there is nothing to save, so
                            // the step simply finishes.
                            onFinishClick()
                        }
                    }
                    .padding(horizontal = 12.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "完成",
                    color = Color(0xFF1B243E),
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }

        // The preview shows only once the portrait pipeline has finished, or right away for
        // templates without image layers. Until then, the first LoadingDialog at the end of the
        // screen covers it.
        if (imageLayerReady.value) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0xFFF5F6F9)),
                contentAlignment = Alignment.TopCenter,
            ) {
                val previewBitmap = coverBitmap
                if (previewBitmap != null) {
                    // Modifier.aspectRatio needs a positive ratio, so a bitmap with a zero side
                    // falls back to 0.5625.
                    val ratio =
                        if (previewBitmap.width > 0 && previewBitmap.height > 0) {
                            previewBitmap.width.toFloat() / previewBitmap.height
                        } else {
                            0.5625f
                        }
                    Box(
                        modifier = Modifier
                            .padding(start = 15.dp, top = 80.dp, end = 15.dp)
                            .fillMaxWidth()
                            .aspectRatio(ratio)
                            .clip(RoundedCornerShape(16.dp)),
                    ) {
                        // The plain cover is drawn first and the PAG view on top of it, so
                        // whatever the template's layers cover hides this image.
                        Image(
                            bitmap = previewBitmap.asImageBitmap(),
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                        )
                        val pagPath = pagPathState.value
                        if (!pagPath.isNullOrEmpty()) {
                            // The factory runs when the view is created. It loads the file, seeds
                            // the texts, starts playback and opens the editor. Later state changes
                            // reach the view through the update block.
                            AndroidView(
                                factory = { ctx ->
                                    val view = PAGView(ctx)
                                    val file = PAGFile.Load(pagPath)
                                    if (file != null) {
                                        // The refs are set only for a file that loaded. On a load
                                        // failure the empty PAGView is still returned, and the
                                        // render effect then never replaces layers.
                                        pagViewRef.value = view
                                        pagFileRef.value = file
                                        configs.forEachIndexed { index, config ->
                                            if (!isImageConfig(config)) {
                                                // For text configs with a pagIndex, the PAG's own
                                                // text is kept for restore, and the initial text is
                                                // resolved from the script, nickname and defaults.
                                                // Configs without a pagIndex keep their
                                                // defaultValue, or an empty string.
                                                val initialText = config.pagIndex?.let { pagIndex ->
                                                    val defaultText =
                                                        try {
                                                            // getTextData can throw for an index that is not a
                                                            // text layer. In that case the stored default text
                                                            // is empty.
                                                            file.getTextData(pagIndex)?.text ?: ""
                                                        } catch (e: Exception) {
                                                            ""
                                                        }
                                                    if (index < pagDefaultTexts.size) pagDefaultTexts[index] = defaultText
                                                    resolveInitialCoverText(config, defaultText, scriptBean, userNickname)
                                                } ?: config.defaultValue ?: ""
                                                if (index < configTexts.size) configTexts[index] = initialText
                                            }
                                        }
                                        applyPagTexts(file, configs, configTexts)
                                        view.setComposition(file)
                                        view.setProgress(0.0)
                                        view.play()
                                        val hasTextConfig = configs.any { !isImageConfig(it) }
                                        // The editor opens by itself on first load, and only when
                                        // at least one text config exists.
                                        if (!showEditor.value && hasTextConfig) {
                                            showEditor.value = true
                                        }
                                    }
                                    view
                                },
                                modifier = Modifier
                                    .fillMaxSize()
                                    .clickable(
                                        interactionSource = remember { MutableInteractionSource() },
                                        indication = null,
                                    ) {
                                        // Tapping the preview reopens the editor. Templates with
                                        // only image configs ignore the tap.
                                        if (configs.any { !isImageConfig(it) }) {
                                            showEditor.value = true
                                        }
                                    },
                                update = { view ->
                                    val file = view.composition as? PAGFile
                                    if (file != null) {
                                        // Reruns after recompositions that bring new texts and
                                        // whenever the state read here changes. Each run reapplies
                                        // all texts and, once the portrait pipeline is done, both
                                        // image layers, then restarts playback from frame 0.
                                        pagViewRef.value = view
                                        pagFileRef.value = file
                                        applyPagTexts(file, configs, appliedTexts)
                                        // Image layers are replaced only after imageLayerReady is
                                        // set, so the preview never shows a portrait that is still
                                        // being processed.
                                        if (hasImageLayer && imageLayerReady.value) {
                                            val bitmap = coverBitmap
                                            if (bitmap != null) {
                                                replacePagImageLayers(file, configs, bitmap, effectedPortraitBitmapState.value)
                                            }
                                        }
                                        view.setProgress(0.0)
                                        view.play()
                                    }
                                },
                            )
                        }

                        if (hasImageLayer && portraitLoadingState.value) {
                            Box(
                                modifier = Modifier.fillMaxSize(),
                                contentAlignment = Alignment.Center,
                            ) {
                                Box(
                                    modifier = Modifier
                                        .clip(RoundedCornerShape(999.dp))
                                        .background(Color(0x99000000))
                                        .padding(horizontal = 12.dp, vertical = 8.dp),
                                ) {
                                    Text(text = "人像处理中，请稍后...", color = Color.White, fontSize = 12.sp)
                                }
                            }
                        }

                        // Shown only when the MMKV switch is on and the template has a person
                        // image layer. Picking an entry sets currentEffectState, which reruns the
                        // render effect and replaces the person layer.
                        if (enableEffectSwitch && hasPersonLayer) {
                            var effectMenuExpanded by remember { mutableStateOf(false) }
                            Box(
                                modifier = Modifier
                                    .align(Alignment.TopEnd)
                                    .padding(8.dp),
                            ) {
                                Box(
                                    modifier = Modifier
                                        .clip(RoundedCornerShape(999.dp))
                                        .background(Color(0x99000000))
                                        .clickableNoIndication { effectMenuExpanded = true }
                                        .padding(horizontal = 12.dp, vertical = 6.dp),
                                ) {
                                    Text(
                                        text = "切换效果：" + currentEffectState.value.displayLabel(),
                                        color = Color.White,
                                        fontSize = 12.sp,
                                    )
                                }
                                DropdownMenu(
                                    expanded = effectMenuExpanded,
                                    onDismissRequest = { effectMenuExpanded = false },
                                ) {
                                    personFrontEffectOptions.forEach { option ->
                                        DropdownMenuItem(
                                            text = { Text(text = option.label) },
                                            onClick = {
                                                currentEffectState.value = option.effect
                                                effectMenuExpanded = false
                                            },
                                        )
                                    }
                                }
                            }
                        }
                    }

                    // The panel receives configTexts itself, so typing changes this list in place.
                    // The preview follows through appliedTexts and the update block.
                    if (showEditor.value && configs.any { !isImageConfig(it) }) {
                        PagTextEditorPanel(
                            configs,
                            configTexts,
                            {
                                // Restore discards all edits: every slot is resolved again from
                                // the remembered PAG texts, the script and the nickname. The
                                // preview refreshes at once, and the panel then copies the list
                                // back into its fields.
                                configs.forEachIndexed { index, config ->
                                    if (index < configTexts.size) {
                                        val defaultText = pagDefaultTexts.getOrNull(index) ?: ""
                                        configTexts[index] = resolveInitialCoverText(config, defaultText, scriptBean, userNickname)
                                    }
                                }
                                refreshPagPreview(pagViewRef, pagFileRef, configs, configTexts)
                            },
                            {
                                // Dismiss applies the final texts once more, after the panel has
                                // trimmed trailing commas from title fields, and then hides the
                                // panel.
                                refreshPagPreview(pagViewRef, pagFileRef, configs, configTexts)
                                showEditor.value = false
                            },
                        )
                    }
                }
            }
        }
    }

    // Shown while an image-layer template waits for the portrait pipeline. The second dialog
    // covers the save.
    LoadingDialog(hasImageLayer && !imageLayerReady.value, title = "正在生成封面...")

    LoadingDialog(isLoading.value, title = "合成封面中...")
}

/**
 * Applies the given values to the current PAG file and restarts playback from 0. A missing view
 * does nothing. A missing file ref falls back to the view's composition, when that is a PAGFile.
 */
private fun refreshPagPreview(
    pagViewState: MutableState<PAGView?>,
    pagFileState: MutableState<PAGFile?>,
    editableTexts: List<CoverConfig>,
    currentValues: SnapshotStateList<String>
) {
    val pagView = pagViewState.value ?: return
    val pagFile = pagFileState.value ?: pagView.composition as? PAGFile ?: return

    // A copy is passed, so applyPagTexts works on a fixed list even if the editor changes the
    // state list during the call.
    applyPagTexts(pagFile, editableTexts, currentValues.toList())

    pagView.progress = 0.0
    pagView.play()
}

private fun readFlag(flagState: MutableState<Boolean>): Boolean {
    return flagState.value
}

private fun writeFlag(flagState: MutableState<Boolean>, value: Boolean) {
    flagState.value = value
}

/**
 * The whole save runs on coverSaveExecutor, which has one thread, so repeated taps queue up and
 * run in order. The steps are: compose the image, insert a MediaStore row, write the PNG, show a
 * toast, then optionally build the video cover and its sidecar. Every path, including the catch,
 * reports back once to onVideoMuxCompleted on the UI thread.
 */
internal fun saveCoverWithPagToGallery(
    context: Activity,
    coverBitmap: Bitmap,
    pagPath: String?,
    editableTexts: List<CoverConfig>,
    currentValues: List<String>,
    videoPath: String?,
    isImageLayer: Boolean,
    selectedPortraitSegmentedBitmap: Bitmap?,
    onVideoMuxCompleted: ((Boolean) -> Unit)? = null
) {
    coverSaveExecutor.execute {
        try {
        // The screen's hasImageLayer picks the path. Image-layer templates are rendered onto a
        // blank canvas with the cover inside the background layer; other templates draw the PAG
        // frame over the cover.
        val finalBitmap: Bitmap = if (isImageLayer) {
            composeImageLayerCover(
                pagPath = pagPath,
                editableTexts = editableTexts,
                currentValues = currentValues,
                coverBitmap = coverBitmap,
                selectedPortraitSegmentedBitmap = selectedPortraitSegmentedBitmap
            )
        } else {
            composeNormalCover(
                pagPath = pagPath,
                editableTexts = editableTexts,
                currentValues = currentValues,
                coverBitmap = coverBitmap
            )
        }

        val resolver = context.contentResolver
        // The file name carries the current time in milliseconds. RELATIVE_PATH is set only from
        // Android Q on, since the column exists from API 29, so older releases leave the folder
        // choice to MediaStore.
        val fileName = "cover_${System.currentTimeMillis()}.png"
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(
                    MediaStore.Images.Media.RELATIVE_PATH,
                    Environment.DIRECTORY_PICTURES + File.separator + "Newdo"
                )
            }
        }

        // A null uri means the insert failed. The user sees a toast, the callback gets false, and
        // the video step is skipped.
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        if (uri == null) {
            context.runOnUiThread {
                ToastUtil.showShortMessage(context, "保存失败")
                onVideoMuxCompleted?.invoke(false)
            }
            return@execute
        }

        // The PNG is written inside the block that writeOrDelete runs on the output stream for the
        // new row.
        MediaStoreHelper.writeOrDelete(resolver, uri) { output ->
            finalBitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
        }

        context.runOnUiThread {
            ToastUtil.showShortMessage(context, "封面已保存至相册")
        }

        // Runs only when there is a video path. The composed image is letterboxed to the video's
        // display size before it is stored next to the video.
        val videoCoverBitmap = if (!videoPath.isNullOrEmpty()) {
            createVideoCoverBitmap(finalBitmap, videoPath)
        } else {
            null
        }
        // The callback reports the sidecar result, so it gets true when there is no video path
        // because the image was saved.
        val sidecarSaved = videoPath.isNullOrEmpty() || (videoCoverBitmap != null &&
            VideoUtil.saveCoverSidecar(videoPath, videoCoverBitmap))
        context.runOnUiThread {
            onVideoMuxCompleted?.invoke(sidecarSaved)
        }
        } catch (t: Throwable) {
            // Any failure while composing, writing or saving the sidecar shows the failure toast
            // and reports false.
            context.runOnUiThread {
                ToastUtil.showShortMessage(context, "保存失败")
                onVideoMuxCompleted?.invoke(false)
            }
        }
    }
}

/**
 * Draws the PAG's first frame (progress 0.0), with the current texts, over the cover. No path, a
 * failed load or a null result from composePagWithBitmap each return the cover unchanged.
 */
private fun composeNormalCover(
    pagPath: String?,
    editableTexts: List<CoverConfig>,
    currentValues: List<String>,
    coverBitmap: Bitmap
): Bitmap {
    if (pagPath.isNullOrEmpty()) return coverBitmap

    val pagFile = PAGFile.Load(pagPath) ?: return coverBitmap
    applyPagTexts(pagFile, editableTexts, currentValues)
    return PagUtil.composePagWithBitmap(pagFile, coverBitmap, 0.0) ?: coverBitmap
}

/**
 * Applies the same texts, then puts the cover into the background layer and the effected portrait
 * into the person layer; the person layer is skipped when the portrait is null. The frame is drawn
 * onto a transparent bitmap the size of the cover. Any failure returns the plain cover.
 */
private fun composeImageLayerCover(
    pagPath: String?,
    editableTexts: List<CoverConfig>,
    currentValues: List<String>,
    coverBitmap: Bitmap,
    selectedPortraitSegmentedBitmap: Bitmap?
): Bitmap {
    if (pagPath.isNullOrEmpty()) return coverBitmap

    val pagFile = PAGFile.Load(pagPath) ?: return coverBitmap
    applyPagTexts(pagFile, editableTexts, currentValues)
    replacePagImageLayers(pagFile, editableTexts, coverBitmap, selectedPortraitSegmentedBitmap)

    // The image layers already carry the cover, so the PAG is rendered onto a blank canvas.
    val outputBitmap = Bitmap.createBitmap(
        coverBitmap.width,
        coverBitmap.height,
        Bitmap.Config.ARGB_8888
    )
    return PagUtil.composePagWithBitmap(pagFile, outputBitmap, 0.0) ?: coverBitmap
}

/**
 * Returns one entry per config, aligned by index. Text configs with a pagIndex get the PAG's own
 * text. Image configs, configs without a pagIndex and indexes whose lookup throws get an empty
 * string.
 */
private fun readPagDefaultTexts(pagFile: PAGFile, editableTexts: List<CoverConfig>): List<String> {
    return editableTexts.map { layer ->
        val isImageLayer = isImageConfig(layer)
        if (isImageLayer) {
            ""
        } else {
            val editableIndex = layer.pagIndex ?: return@map ""
            try {
                pagFile.getTextData(editableIndex)?.text.orEmpty()
            } catch (e: Exception) {
                ""
            }
        }
    }
}

/**
 * Configs are picked by field name alone, "background" or "person" in any case, whatever their
 * coverType, and each needs a pagIndex. The source is cover-cropped to the bounds of the first
 * image layer at that index, or to the whole PAG size when there is no such layer. A null portrait
 * skips the person layer, which keeps the template's own image.
 */
private fun replacePagImageLayers(
    pagFile: PAGFile,
    editableTexts: List<CoverConfig>,
    coverBitmap: Bitmap,
    selectedPortraitSegmentedBitmap: Bitmap?
) {
    editableTexts.forEach { item ->
        val editableIndex = item.pagIndex ?: return@forEach
        val fieldName = item.fieldName.orEmpty().lowercase()
        val sourceBitmap = when (fieldName) {
            "background" -> coverBitmap
            "person" -> selectedPortraitSegmentedBitmap
            else -> null
        } ?: return@forEach
        val layers = pagFile.getLayersByEditableIndex(editableIndex, PAGLayer.LayerTypeImage)
        val imageLayer = layers?.firstOrNull()
        val bounds = imageLayer?.bounds
        val layerWidth = bounds?.width()?.toInt() ?: pagFile.width()
        val layerHeight = bounds?.height()?.toInt() ?: pagFile.height()
        LogUtil.d(
            "CoverStep3",
            "替换图片图层: fieldName=$fieldName, pagIndex=$editableIndex, layerSize=${layerWidth}x$layerHeight"
        )
        val cropped = coverScaleAndCrop(sourceBitmap, layerWidth, layerHeight)
        pagFile.replaceImage(editableIndex, PAGImage.FromBitmap(cropped))
    }
}

// Scales the source to fill the target size, then center-crops the overflow.
private fun coverScaleAndCrop(src: Bitmap, targetW: Int, targetH: Int): Bitmap {
    // A non-positive target cannot be cropped, and an exact size match needs no work. Both cases
    // return the source bitmap itself.
    if (targetW <= 0 || targetH <= 0) return src
    if (src.width == targetW && src.height == targetH) return src

    // Example: 1080x1920 into 500x500. srcRatio 0.5625 is below tgtRatio 1, so the width is
    // fitted: scaledW 500, scaledH 500/0.5625 = 888.9, truncated to 888. Then x is 0 and y is
    // (888-500)/2 = 194, and the 500x500 window starting at y 194 is returned.
    val srcRatio = src.width.toFloat() / src.height.toFloat()
    val tgtRatio = targetW.toFloat() / targetH.toFloat()

    val scaledW: Int
    val scaledH: Int
    if (srcRatio > tgtRatio) {
        scaledH = targetH
        // coerceAtLeast covers float truncation, which could leave a scaled side one pixel short
        // of the target and make createBitmap reject the crop window.
        scaledW = (targetH.toFloat() * srcRatio).toInt().coerceAtLeast(targetW)
    } else {
        scaledW = targetW
        scaledH = (targetW.toFloat() / srcRatio).toInt().coerceAtLeast(targetH)
    }
    val scaled = Bitmap.createScaledBitmap(src, scaledW, scaledH, true)
    val x = ((scaledW - targetW) / 2).coerceAtLeast(0)
    val y = ((scaledH - targetH) / 2).coerceAtLeast(0)
    return Bitmap.createBitmap(scaled, x, y, targetW, targetH)
}

/**
 * A case-insensitive match on coverType. Every other config counts as a text config, including one
 * with a null coverType.
 */
private fun isImageConfig(item: CoverConfig): Boolean {
    return item.coverType.equals("image", ignoreCase = true)
}

/**
 * Only the first image config named "person" counts. Its stroke value selects a position in
 * personFrontEffectOptions: stroke 2 picks the third entry. A null stroke, a negative value or an
 * out-of-range value such as 7 falls back to a new None.
 */
private fun resolveInitialPersonEffect(editableTexts: List<CoverConfig>): CoverPortraitEffect {
    val personField = editableTexts.firstOrNull {
        it.coverType.equals("image", ignoreCase = true) &&
            it.fieldName.equals("person", ignoreCase = true)
    } ?: return CoverPortraitEffect.PersonFront.None()

    val selectedIndex = personField.stroke ?: return CoverPortraitEffect.PersonFront.None()
    return personFrontEffectOptions.getOrNull(selectedIndex)?.effect
        ?: CoverPortraitEffect.PersonFront.None()
}

/**
 * The when has no else branch, so PersonBehind and PersonFront cover every effect. Only
 * PersonFront carries an outline of its own.
 */
private fun CoverPortraitEffect.toOutline(): CoverPortraitEffect.Outline {
    return when (this) {
        is CoverPortraitEffect.PersonBehind -> CoverPortraitEffect.Outline.None
        is CoverPortraitEffect.PersonFront -> outline
    }
}

/**
 * Created on the first save and kept for the life of the process. Its single thread runs saves one
 * after another.
 */
private val coverSaveExecutor: ExecutorService by lazy { Executors.newSingleThreadExecutor() }

/**
 * The tags and categories regexes match a whole field name such as "tags[3]" or "categories[0]"
 * and capture the number. Unlike the title regex, they are case-sensitive.
 */
private val TAGS_FIELD_REGEX = Regex("^tags\\[(\\d+)]\$")

private val CATEGORIES_FIELD_REGEX = Regex("^categories\\[(\\d+)]\$")

// Matches "title"/"subtitle" with an optional "(start,end)", "(start:end)" or "(start)" slice.
private val COVER_TITLE_FIELD_REGEX = Regex(
    pattern = "^(title|subtitle)(?:\\(\\s*(?:(\\d*)\\s*[,:]\\s*(\\d*)|(\\d+))\\s*\\))?\$",
    option = RegexOption.IGNORE_CASE
)

/**
 * Compares classes, not values, so any Smooth instance gets the Smooth label whatever its
 * parameters. PersonBehind and PersonFront types not in the list get the fallback label.
 */
private fun CoverPortraitEffect.displayLabel(): String {
    if (this is CoverPortraitEffect.PersonFront) {
        return personFrontEffectOptions.firstOrNull { it.effect::class.java == this::class.java }?.label
            ?: "人物在后"
    }
    return "人物在后"
}

/**
 * Texts are matched to configs by index, and a missing entry writes an empty string. Image configs
 * and configs without a pagIndex are skipped. Exceptions from a bad index are swallowed, so one
 * broken layer does not stop the rest.
 */
private fun applyPagTexts(
    file: PAGFile,
    configs: List<CoverConfig>,
    texts: List<String>
) {
    if (configs.isEmpty()) {
        return
    }
    configs.forEachIndexed { index, config ->
        if (isImageConfig(config)) {
            return@forEachIndexed
        }
        val pagIndex = config.pagIndex ?: return@forEachIndexed
        val value = texts.getOrElse(index) { "" }
        try {
            val textDocument = file.getTextData(pagIndex) ?: return@forEachIndexed
            textDocument.text = value
            file.replaceText(pagIndex, textDocument)
        } catch (e: Exception) {
            // ignore
        }
    }
}

/**
 * Optional groups that did not match come back as empty strings, which the branches below test.
 * Examples: "title" gives no slice; "Title(0,4)" gives start 0 and end 4; "subtitle(:6)" gives
 * start null and end 6; "subtitle(3)" gives start 3 and end null. "title()" and "headline" return
 * null.
 */
private fun parseCoverTitleField(fieldName: String): CoverTitleField? {
    val normalized = fieldName.trim()
    val matchResult = COVER_TITLE_FIELD_REGEX.matchEntire(normalized) ?: return null
    val isTitle = matchResult.groupValues[1].equals("title", ignoreCase = true)
    val firstOpen = matchResult.groupValues.getOrElse(2) { "" }
    val middleOpen = matchResult.groupValues.getOrElse(3) { "" }
    val onlyClose = matchResult.groupValues.getOrElse(4) { "" }
    val start: Int?
    val end: Int?
    when {
        onlyClose.isNotEmpty() -> {
            // toIntOrNull also returns null for digit strings too large for an Int, so such a
            // bound acts like an open end.
            val startValue = onlyClose.toIntOrNull()
            start = startValue
            end = null
        }
        firstOpen.isEmpty() && middleOpen.isEmpty() -> {
            start = null
            end = null
        }
        else -> {
            val startValue = if (firstOpen.isEmpty()) null else firstOpen.toIntOrNull()
            val endValue = if (middleOpen.isEmpty()) null else middleOpen.toIntOrNull()
            start = startValue
            end = endValue
        }
    }
    return CoverTitleField(
        isTitle = isTitle,
        start = start,
        end = end
    )
}

/**
 * True only for title names, with or without a slice; subtitle returns false. Because of this,
 * trailing-comma trimming applies to titles only.
 */
private fun isTitleCoverField(fieldName: String?): Boolean {
    val parsedField = parseCoverTitleField(fieldName.orEmpty()) ?: return false
    return parsedField.isTitle
}

/**
 * Clamps the range instead of throwing. With "Hello World": 2..5 gives "llo", an end of 3 alone
 * gives "Hel", and a start of 20 returns the whole text. Start 5 with end 2 gives "" because the
 * end is raised to the start.
 */
private fun sliceCoverText(
    text: String,
    start: Int?,
    end: Int?
): String {
    if (text.isEmpty() || (start == null && end == null)) {
        return text
    }
    val length = text.length
    val safeStart = (start ?: 0).coerceAtLeast(0)
    // A start at or past the end of the text returns the whole text rather than an empty string,
    // so a slice beyond a short title shows the title unsliced.
    if (safeStart >= length) {
        return text
    }
    val safeEnd = (end ?: length).coerceAtMost(length).coerceAtLeast(safeStart)
    return text.substring(safeStart, safeEnd)
}

/**
 * Passes an empty raw value, so resolution always falls through to the script, nickname and
 * default sources.
 */
private fun resolveInitialCoverText(
    config: CoverConfig,
    pagDefaultText: String,
    scriptBean: ScriptBean?,
    userNickname: String
): String {
    val rawBeforeInjection = ""
    return resolveAppliedCoverText(
        config = config,
        rawValue = rawBeforeInjection,
        pagDefaultText = pagDefaultText,
        scriptBean = scriptBean,
        userNickname = userNickname
    )
}

/**
 * Sources are tried in this order: a non-blank raw value; then tags[n], categories[n], title or
 * subtitle slices, and "name"; any other field uses the config default, then the PAG's own text.
 */
private fun resolveAppliedCoverText(
    config: CoverConfig,
    rawValue: String,
    pagDefaultText: String,
    scriptBean: ScriptBean?,
    userNickname: String
): String {
    val fieldName = config.fieldName.orEmpty()
    val configDefaultValue = config.defaultValue.orEmpty()
    val rawTrim = rawValue.trim()
    // For titles, one trailing comma, ASCII or full-width, is dropped before the emptiness check.
    // A raw value of just "," therefore counts as empty.
    val normalizedRawTrim = if (isTitleCoverField(fieldName)) {
        removeTrailingCommaOnce(rawTrim)
    } else {
        rawTrim
    }
    if (normalizedRawTrim.isNotEmpty()) {
        return normalizedRawTrim
    }

    val scriptTitle = scriptBean?.title.orEmpty().trim()
    val scriptSubTitle = scriptBean?.subTitle.orEmpty().trim()
    val userName = userNickname.trim()

    // Example: "tags[1]" with tags ["a", " b "] returns "b". With only one tag, index 1 is out of
    // range and the default chain applies.
    val tagIndex = TAGS_FIELD_REGEX.find(fieldName)?.groupValues?.getOrNull(1)?.toIntOrNull()
    if (tagIndex != null) {
        val tagValue = scriptBean?.tags?.getOrNull(tagIndex).orEmpty().trim()
        if (tagValue.isNotEmpty()) {
            return tagValue
        }
        return configDefaultValue.ifEmpty { pagDefaultText }
    }

    val categoryIndex = CATEGORIES_FIELD_REGEX.find(fieldName)?.groupValues?.getOrNull(1)?.toIntOrNull()
    if (categoryIndex != null) {
        val categoryValue = scriptBean?.categories?.getOrNull(categoryIndex).orEmpty().trim()
        if (categoryValue.isNotEmpty()) {
            return categoryValue
        }
        return configDefaultValue.ifEmpty { pagDefaultText }
    }

    val parsedTitleField = parseCoverTitleField(fieldName)
    if (parsedTitleField != null) {
        // A title uses the script title with one trailing comma dropped, then sliced. An empty
        // result falls back to the config default, then to the PAG text, each with one trailing
        // comma dropped. A subtitle uses the same slice but no comma handling.
        return if (parsedTitleField.isTitle) {
            val normalizedTitle = removeTrailingCommaOnce(scriptTitle)
            val normalizedDefaultValue = removeTrailingCommaOnce(configDefaultValue)
            val normalizedPagDefaultText = removeTrailingCommaOnce(pagDefaultText)
            sliceCoverText(
                text = normalizedTitle,
                start = parsedTitleField.start,
                end = parsedTitleField.end
            ).ifEmpty {
                normalizedDefaultValue.ifEmpty { normalizedPagDefaultText }
            }
        } else {
            sliceCoverText(
                text = scriptSubTitle,
                start = parsedTitleField.start,
                end = parsedTitleField.end
            ).ifEmpty {
                configDefaultValue.ifEmpty { pagDefaultText }
            }
        }
    }

    // Only a field named "name", in any case, uses the nickname. An empty nickname falls back to
    // the config default, then to the PAG text.
    return when (fieldName.lowercase()) {
        "name" -> userName.ifEmpty { configDefaultValue.ifEmpty { pagDefaultText } }
        else -> configDefaultValue.ifEmpty { pagDefaultText }
    }
}

/**
 * Returns the name from the stored person-card JSON. A missing value, a JSON error or a null name
 * each give an empty string.
 */
private fun readPersistedUserNickname(): String {
    val personCardInfo = MMKVUtils.getString("person_card_info", "") ?: ""
    if (personCardInfo.isEmpty()) {
        return ""
    }
    return try {
        Gson().fromJson(personCardInfo, PersonalCard::class.java)?.name.orEmpty()
    } catch (_: Exception) {
        ""
    }
}

/**
 * Removes at most one comma, ASCII or full-width: "Hello,," becomes "Hello,".
 */
private fun removeTrailingCommaOnce(value: String): String {
    if (value.isEmpty()) {
        return value
    }
    val lastChar = value.last()
    return when (lastChar) {
        ',', '，' -> value.dropLast(1)
        else -> value
    }
}

/**
 * Fits the cover inside the video's display size while keeping its ratio, centered on black. A
 * missing path, a missing or non-positive size, or an exact size match returns the source bitmap
 * itself.
 */
private fun createVideoCoverBitmap(
    sourceBitmap: Bitmap,
    videoPath: String?
): Bitmap {
    if (videoPath.isNullOrEmpty()) {
        return sourceBitmap
    }
    val displaySize = VideoUtil.getVideoDisplaySize(videoPath) ?: return sourceBitmap
    val videoWidth = displaySize.first
    val videoHeight = displaySize.second
    if (videoWidth <= 0 || videoHeight <= 0) {
        return sourceBitmap
    }
    if (sourceBitmap.width == videoWidth && sourceBitmap.height == videoHeight) {
        return sourceBitmap
    }

    // Example: a 1080x1920 cover for a 1920x1080 video. scale = min(1.778, 0.5625) = 0.5625,
    // giving a 607x1080 image placed at left (1920-607)/2 = 656.5 and top 0, with black bars on
    // both sides.
    val scale = minOf(
        videoWidth.toFloat() / sourceBitmap.width.toFloat(),
        videoHeight.toFloat() / sourceBitmap.height.toFloat()
    )
    val scaledWidth = (sourceBitmap.width * scale).toInt().coerceAtLeast(1)
    val scaledHeight = (sourceBitmap.height * scale).toInt().coerceAtLeast(1)

    val scaledBitmap = Bitmap.createScaledBitmap(sourceBitmap, scaledWidth, scaledHeight, true)
    val resultBitmap = Bitmap.createBitmap(
        videoWidth,
        videoHeight,
        sourceBitmap.config ?: Bitmap.Config.ARGB_8888
    )
    val canvas = Canvas(resultBitmap)
    canvas.drawColor(android.graphics.Color.BLACK)
    val left = (videoWidth - scaledWidth) / 2f
    val top = (videoHeight - scaledHeight) / 2f
    canvas.drawBitmap(scaledBitmap, left, top, null)
    return resultBitmap
}

/**
 * A bottom panel of text fields over the preview, one per text config, that moves up with the
 * keyboard. It edits the caller's texts list in place and keeps a parallel TextFieldValue list for
 * cursor state. Closing it by tapping outside, by the collapse button or by the keyboard hiding
 * all trim title commas, write the texts back and call onDismiss.
 */
@Composable
private fun PagTextEditorPanel(
    configs: List<CoverConfig>,
    texts: SnapshotStateList<String>,
    onRestore: () -> Unit,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    // The bottom IME inset in pixels. Reading it here recomposes the panel as the keyboard moves,
    // which drives both the bottom padding and the close-on-hide effect.
    val imeInsets = WindowInsets.ime.getBottom(density)
    val focusRequester = remember { FocusRequester() }
    // 第一个文字字段（图片字段没有输入框）
    val firstTextIndex = configs.indexOfFirst { !isImageConfig(it) }
    // 标记键盘是否曾经显示，避免初始未收起误触关闭
    val keyboardShown = remember { mutableStateOf(false) }

    // 为每个可编辑字段维护独立的 TextFieldValue，确保光标与输入稳定
    val fieldValues = remember(configs, texts.size) {
        // Aligned by index with configs, so image configs also get entries, though they have no
        // field. It is keyed on texts.size, not on the contents of texts, which is why restore has
        // to copy the texts back by hand.
        mutableStateListOf<TextFieldValue>().apply {
            configs.forEachIndexed { idx, _ ->
                val value = texts.getOrNull(idx).orEmpty()
                add(TextFieldValue(value, TextRange(value.length)))
            }
        }
    }

    // 监听软键盘从打开到收起的变化，只有在“曾经显示过”之后收起才触发关闭，避免启动时键盘高度为 0 的误判
    LaunchedEffect(imeInsets) {
        // Keyed on the inset, so every change in keyboard height reruns this effect. The first
        // zero value after a positive height commits the texts and closes the panel.
        if (imeInsets > 0) {
            keyboardShown.value = true
        } else if (keyboardShown.value) {
            // 键盘收起后，自动提交文本并关闭面板

            // 收起前，同样将最新的 fieldValues 同步到 texts
            configs.forEachIndexed { idx, cfg ->
                fieldValues.getOrNull(idx)?.let { f ->
                    val normalized = if (isTitleCoverField(cfg.fieldName)) {
                        removeTrailingCommaOnce(f.text)
                    } else {
                        f.text
                    }
                    // Both lists are written, so if the panel stays open the field shows the
                    // trimmed text with the cursor at its end.
                    if (idx < texts.size) texts[idx] = normalized
                    if (idx < fieldValues.size) {
                        fieldValues[idx] = f.copy(
                            text = normalized,
                            selection = TextRange(normalized.length)
                        )
                    }
                }
            }
            onDismiss()
        }
    }

    // 进入自动弹出键盘
    LaunchedEffect(Unit) {
        // The flag is reset on entry so that a keyboard left over from an earlier panel does not
        // count. Requesting focus then brings the keyboard up.
        keyboardShown.value = false
        // Focus goes to the first text field, the only one bound to focusRequester.
        if (firstTextIndex >= 0) focusRequester.requestFocus()
    }

    // 外层全屏可点击关闭面板
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x00000000))
            .clickable(
                indication = null,
                interactionSource = remember { MutableInteractionSource() }
            ) {
                // 点击边缘时，同步并提交当前输入
                configs.forEachIndexed { idx, cfg ->
                    fieldValues.getOrNull(idx)?.let { f ->
                        val normalized = if (isTitleCoverField(cfg.fieldName)) {
                            removeTrailingCommaOnce(f.text)
                        } else {
                            f.text
                        }
                        if (idx < texts.size) texts[idx] = normalized
                        if (idx < fieldValues.size) {
                            fieldValues[idx] = f.copy(
                                text = normalized,
                                selection = TextRange(normalized.length)
                            )
                        }
                    }
                }
                onDismiss()
            },
        contentAlignment = Alignment.BottomCenter
    ) {
        // 底部编辑面板
        val activeBackgroundColor = Color(0xE64A4A4A)
        val panelColor = Color(0xCC000000)
        // The empty clickable consumes taps inside the panel. Otherwise they would reach the outer
        // Box, which commits the texts and closes the panel.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                // 将编辑面板整体上移与键盘顶部对齐
                .padding(bottom = with(LocalDensity.current) { imeInsets.toDp() })
                .background(panelColor, RoundedCornerShape(topStart = 10.dp, topEnd = 10.dp))
                .clickable(indication = null, interactionSource = remember { MutableInteractionSource() }) { }
                .padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // 顶部工具行：还原/收起
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // 还原
                Row(
                    modifier = Modifier.clickableNoIndication {
                        // onRestore rewrites texts in place, but fieldValues is not keyed on their
                        // contents. The loop below therefore pushes each restored text into its
                        // field, with the cursor at the end.
                        onRestore()
                        // 还原后同步到 fieldValues 保持光标与内容
                        configs.forEachIndexed { idx, _ ->
                            if (idx < fieldValues.size) {
                                val t = texts.getOrNull(idx).orEmpty()
                                fieldValues[idx] = TextFieldValue(t, TextRange(t.length))
                            }
                        }
                    },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Image(
                        painter = painterResource(id = R.mipmap.icon_cover_reset),
                        contentDescription = "还原",
                        modifier = Modifier.size(24.dp)
                    )
                    Spacer(Modifier.width(4.dp))
                    Text(text = "还原", color = Color.White, fontSize = 14.sp)
                }
                // 收起
                Row(
                    modifier = Modifier.clickableNoIndication {
                        // Collapse shows a hint toast, then commits the texts the same way as a
                        // tap outside the panel.
                        ToastUtil.showShortMessage(context,"轻点屏幕进行编辑")
                        // 收起前，将 fieldValues 的最新文本和光标同步到 texts，避免丢失
                        configs.forEachIndexed { idx, cfg ->
                            fieldValues.getOrNull(idx)?.let { f ->
                                val normalized = if (isTitleCoverField(cfg.fieldName)) {
                                    removeTrailingCommaOnce(f.text)
                                } else {
                                    f.text
                                }
                                if (idx < texts.size) texts[idx] = normalized
                                if (idx < fieldValues.size) {
                                    fieldValues[idx] = f.copy(
                                        text = normalized,
                                        selection = TextRange(normalized.length)
                                    )
                                }
                            }
                        }
                        onDismiss()
                    },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Text(text = "收起", color = Color.White, fontSize = 14.sp)
                    Spacer(Modifier.width(2.dp))
                    Image(
                        painter = painterResource(id = R.mipmap.icon_line_down),
                        contentDescription = "收起",
                        modifier = Modifier.size(24.dp)
                    )
                }
            }

            Spacer(Modifier.height(16.dp))

            // 文本编辑列表（使用 BasicTextField 实现简洁输入）
            var focusedIndex by remember { mutableStateOf(-1) }
            configs.forEachIndexed { index, config ->
                // 仅当配置非图片类型时显示
                if (!isImageConfig(config)) {
                    // Used only when fieldValues has no entry at this index. The field name, then
                    // defaultValue, is used only when texts is shorter than configs.
                    val content = texts.getOrNull(index) ?: config.fieldName.orEmpty().ifEmpty {
                        config.defaultValue.orEmpty()
                    }
                    val itemModifier = Modifier
                        .fillMaxWidth()
                        .height(40.dp)
                    val borderColor = Color.White
                    // focusedIndex never goes back to -1, so the last focused field keeps its
                    // border after it loses focus.
                    val highlightBg = if (focusedIndex == index) Modifier
                        .border(1.dp, borderColor, RoundedCornerShape(8.dp))
                        .background(activeBackgroundColor, RoundedCornerShape(8.dp))
                    else Modifier
                        .background(activeBackgroundColor, RoundedCornerShape(8.dp))

                    // 背景容器，聚焦时显示白色边框
                    Box(
                        modifier = itemModifier
                            .then(highlightBg)
                            .padding(horizontal = 12.dp),
                        contentAlignment = Alignment.CenterStart
                    ) {
                        val valueState = fieldValues.getOrNull(index)
                            ?: TextFieldValue(content, TextRange(content.length))
                        // Each keystroke writes texts directly. That recomposes the screen and
                        // reapplies the texts to the PAG preview through appliedTexts.
                        BasicTextField(
                            value = valueState,
                                onValueChange = { newText ->
                                    // Typed text is kept as is; title commas are trimmed when the
                                    // panel closes.
                                    if (index < texts.size) texts[index] = newText.text
                                    if (index < fieldValues.size) fieldValues[index] = newText
                                },
                            singleLine = false,
                            cursorBrush = SolidColor(Color(0xFF0967FF)),
                            textStyle = TextStyle(color = Color.White, fontSize = 16.sp),
                            modifier = Modifier
                                .fillMaxWidth()
                                // 仅第一个输入框绑定 focusRequester，用于进入时自动聚焦
                                .then(if (index == firstTextIndex) Modifier.focusRequester(focusRequester) else Modifier)
                            .onFocusChanged { st -> if (st.isFocused) focusedIndex = index }
                        )
                    }

                    // The spacer is left out only after the last config. If the last config is an
                    // image, a spacer still follows the last text field.
                    if (index != configs.lastIndex) {
                        Spacer(Modifier.height(10.dp))
                    }
                }
            }
        }
    }
}
