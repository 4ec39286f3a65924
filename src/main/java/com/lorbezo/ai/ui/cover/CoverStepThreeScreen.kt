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

/**
 * Labels are shown in this order in the effect menu. Each entry holds an effect with default
 * parameters.
 */
private val personFrontEffectOptions = listOf(
    PersonFrontEffectOption("不描边", CoverPortraitEffect.PersonFront.None()),
    PersonFrontEffectOption("光滑描边", CoverPortraitEffect.PersonFront.Smooth()),
    PersonFrontEffectOption("撕纸描边", CoverPortraitEffect.PersonFront.TearPaper()),
    PersonFrontEffectOption("粗糙描边", CoverPortraitEffect.PersonFront.Rough()),
    PersonFrontEffectOption("向左偏移描边", CoverPortraitEffect.PersonFront.LeftOffset())
)

/**
 * A single worker thread, so tasks submitted to it run one at a time in submission order. It is
 * created on first use.
 */
private val coverSaveExecutor by lazy { Executors.newSingleThreadExecutor() }

/**
 * Matches names like "tags[3]" and captures the index, here 3.
 */
private val tagsFieldRegex = Regex("^tags\\[(\\d+)]$")
private val categoriesFieldRegex = Regex("^categories\\[(\\d+)]$")

// title / subtitle，可带 (起,止) 或 (长度) 形式的参数
private val coverTitleFieldRegex = Regex(
    "^(title|subtitle)(?:\\(\\s*(?:(\\d*)\\s*[,:]\\s*(\\d*)|(\\d+))\\s*\\))?$",
    RegexOption.IGNORE_CASE,
)

@Composable
fun CoverStepThreeScreen(
    sharedViewModel: CoverDesignSharedViewModel,
    viewModel: CoverStepThreeViewModel,
    onBackClick: () -> Unit,
    onFinishClick: () -> Unit,
) {
    val coverBitmap by sharedViewModel.coverBitmap.collectAsState()
    val coverInfo by sharedViewModel.selectedCoverInfo.collectAsState()
    val videoPath by sharedViewModel.videoPath.collectAsState()
    val scriptBean by sharedViewModel.scriptBean.collectAsState()

    val context = LocalContext.current
    val activity = context as? Activity

    val pagPathState = remember { mutableStateOf<String?>(null) }
    val configs = coverInfo?.configs ?: emptyList()
    // One entry per config, in the same order. Index i always refers to configs[i], and the list
    // is rebuilt when coverInfo changes.
    val configTexts = remember(coverInfo) {
        mutableStateListOf<String>().apply { configs.forEach { add(it.defaultValue ?: "") } }
    }
    // PAG 文件中各文本层自带的文字，重置时使用
    val pagDefaultTexts = remember(coverInfo) {
        // Filled with empty strings so the indexes match configs. The real layer texts are written
        // in the PAGView factory.
        mutableStateListOf<String>().apply { configs.forEach { add("") } }
    }
    // Keyed by configs, so the editor starts hidden for each new template.
    val showEditor = remember(configs) { mutableStateOf(false) }
    val isLoading = remember { mutableStateOf(false) }
    val userNickname = remember { readPersistedUserNickname() }
    // A snapshot of configTexts. Reading it here makes every text edit recompose, which in turn
    // runs the AndroidView update block that re-applies the texts.
    val appliedTexts = remember(configTexts) { derivedStateOf { configTexts.toList() } }.value
    val pagViewRef = remember { mutableStateOf<PAGView?>(null) }
    val pagFileRef = remember { mutableStateOf<PAGFile?>(null) }
    val hasImageLayer = configs.any { it.coverType.equals("image", ignoreCase = true) }
    val hasPersonLayer = configs.any { isImageConfig(it) && it.fieldName.equals("person", ignoreCase = true) }

    val segmentedPortraitBitmapState = remember(coverBitmap) { mutableStateOf<Bitmap?>(null) }
    val effectedPortraitBitmapState = remember(coverBitmap) { mutableStateOf<Bitmap?>(null) }
    val portraitLoadingState = remember(coverBitmap) { mutableStateOf(false) }
    val portraitErrorState = remember(coverBitmap) { mutableStateOf<String?>(null) }
    // 没有图片层时无需等待人像处理
    val imageLayerReady = remember(coverBitmap) { mutableStateOf(!hasImageLayer) }
    val currentEffectState = remember(coverInfo) {
        mutableStateOf<CoverPortraitEffect>(resolveInitialPersonEffect(configs))
    }
    // Read once when this screen enters composition. A later change to the stored flag is not seen
    // until the screen is recreated.
    val enableEffectSwitch = remember { MMKVUtils.getBoolean("cover_person_effect_switch_enabled", false) }

    // 查找本地缓存的 PAG 模板文件
    LaunchedEffect(coverInfo) {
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
        if (!hasImageLayer) return@LaunchedEffect
        val bitmap = currentCoverBitmap ?: return@LaunchedEffect
        // Re-entry guard. segmentDone and loading are keyed by coverBitmap, so only a new bitmap
        // starts a new upload and segmentation. A recomposition or a change of hasImageLayer does
        // not.
        if (segmentDoneState.value || portraitLoadingState.value) return@LaunchedEffect
        portraitLoadingState.value = true
        portraitErrorState.value = null
        try {
            var uploadedUrl: String? = null
            var uploadError: String? = null
            // The success and error callbacks are read right after this call returns, so this
            // relies on uploadBitmap having called one of them by then. An error or an empty URL
            // throws, and the catch below shows a toast.
            OSSManager.uploadBitmap(
                "cover/human_segment/input_image/" + MMKVUtils.getInt("user_id") + "_" + System.currentTimeMillis() + ".jpeg",
                bitmap,
                onSuccess = { url -> uploadedUrl = url },
                onError = { err -> uploadError = err },
            )
            if (uploadError != null || uploadedUrl.isNullOrEmpty()) {
                throw IllegalStateException("上传失败: ${uploadError ?: "未知错误"}")
            }

            var segmentedUrl: String? = null
            var segmentError: String? = null
            SegmentUtil.segmentBody(
                uploadedUrl!!,
                onSuccess = { url -> segmentedUrl = url },
                onError = { err -> segmentError = err },
            )
            // A failed segmentation returns without throwing. The portrait stays null and the
            // image layers are later replaced with no portrait.
            if (segmentError != null || segmentedUrl.isNullOrEmpty()) {
                portraitErrorState.value = segmentError
                ToastUtil.showShortMessage(context, segmentError ?: "人像分割失败")
                return@LaunchedEffect
            }

            val downloaded = withContext(Dispatchers.IO) {
                URL(segmentedUrl).openStream().use { BitmapFactory.decodeStream(it) }
            }
            if (downloaded != null) {
                // The cutout is scaled to the cover's own size so it lines up pixel for pixel with
                // the original. For example, a 540x960 result for a 1080x1920 cover is scaled up
                // to 1080x1920.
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
        if (!hasImageLayer) return@LaunchedEffect
        val bitmap = currentCoverBitmap ?: return@LaunchedEffect
        // Wait until segmentation has finished, whether it worked or not. Otherwise a null
        // portrait could not be told apart from one that is still loading.
        if (!segmentDoneState.value) return@LaunchedEffect
        val segmented = segmentedPortraitBitmapState.value
        val rendered =
            if (segmented != null) {
                val effect = currentEffectState.value
                val outlineParams = CoverPortraitEffectRenderer.defaultOutlineParams(segmented, effect.toOutline())
                withContext(Dispatchers.Default) {
                    CoverPortraitEffectRenderer.render(segmented, effect, outlineParams)
                }
            } else {
                null
            }
        effectedPortraitBitmapState.value = rendered
        // The preview, and so the PAGView factory, is only composed once this is true. On the
        // first run pagFileRef is still null, and the effect runs again when the factory sets it.
        imageLayerReady.value = true
        val file = pagFileRef.value
        if (file != null) {
            replacePagImageLayers(file, configs, bitmap, rendered)
            val view = pagViewRef.value
            if (view != null) {
                // Restart from the first frame so the replaced layers show at once.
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
                        // Values are captured at click time. The portrait may be null if
                        // segmentation failed. Without an Activity or a cover bitmap, the screen
                        // finishes without saving.
                        val act = activity
                        val bitmap = coverBitmap
                        val pagPath = pagPathState.value
                        val path = videoPath
                        if (act != null && bitmap != null) {
                            val portrait = effectedPortraitBitmapState.value
                            // Uses runOnUiThread so the result can arrive on any thread and still
                            // update Compose state safely.
                            val onSaved: (Boolean) -> Unit = { success ->
                                act.runOnUiThread {
                                    isLoading.value = false
                                    if (success) onFinishClick()
                                }
                            }
                            val permission: IPermission = PermissionLists.getReadMediaImagesPermission()
                            // If the permission is already granted, saving starts at once.
                            // Otherwise it is requested first.
                            if (XXPermissions.isGrantedPermissions(act, listOf(permission))) {
                                isLoading.value = true
                                saveCoverWithPagToGallery(act, bitmap, pagPath, configs, configTexts, path, hasImageLayer, portrait, onSaved)
                            } else {
                                XXPermissions.with(act)
                                    .permission(PermissionLists.getReadMediaImagesPermission())
                                    .interceptor(PermissionInterceptor())
                                    .description(PermissionDescription())
                                    .request(
                                        object : OnPermissionCallback {
                                            override fun onResult(grantedList: List<IPermission>, deniedList: List<IPermission>) {
                                                // Saving starts only when nothing is denied. If
                                                // anything is denied, no loading dialog is shown and
                                                // the screen stays open.
                                                if (deniedList.isEmpty()) {
                                                    isLoading.value = true
                                                    saveCoverWithPagToGallery(act, bitmap, pagPath, configs, configTexts, path, hasImageLayer, portrait, onSaved)
                                                }
                                            }
                                        },
                                    )
                            }
                        } else {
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

        if (imageLayerReady.value) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0xFFF5F6F9)),
                contentAlignment = Alignment.TopCenter,
            ) {
                val previewBitmap = coverBitmap
                if (previewBitmap != null) {
                    // Falls back to 9:16 for a zero-sized bitmap. A 1080x1920 bitmap gives 0.5625
                    // either way.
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
                        Image(
                            bitmap = previewBitmap.asImageBitmap(),
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                        )
                        val pagPath = pagPathState.value
                        if (!pagPath.isNullOrEmpty()) {
                            AndroidView(
                                factory = { ctx ->
                                    val view = PAGView(ctx)
                                    val file = PAGFile.Load(pagPath)
                                    if (file != null) {
                                        pagViewRef.value = view
                                        pagFileRef.value = file
                                        // For text configs that have a pagIndex, the layer's own
                                        // text is kept for reset and then resolved into the
                                        // initial text. Configs without a pagIndex use
                                        // defaultValue. The index checks guard against lists sized
                                        // for an earlier coverInfo.
                                        configs.forEachIndexed { index, config ->
                                            if (!isImageConfig(config)) {
                                                val initialText = config.pagIndex?.let { pagIndex ->
                                                    val defaultText =
                                                        try {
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
                                        // Opens the editor automatically the first time a
                                        // composition with text layers loads.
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
                                        if (configs.any { !isImageConfig(it) }) {
                                            showEditor.value = true
                                        }
                                    },
                                update = { view ->
                                    val file = view.composition as? PAGFile
                                    if (file != null) {
                                        pagViewRef.value = view
                                        pagFileRef.value = file
                                        applyPagTexts(file, configs, appliedTexts)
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

                        // The effect menu appears only when the stored switch is on and a config
                        // marks an image layer named "person".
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

                    if (showEditor.value && configs.any { !isImageConfig(it) }) {
                        PagTextEditorPanel(
                            configs,
                            configTexts,
                            {
                                // Reset: each text goes back to the value resolved from the
                                // layer's own text, scriptBean and the nickname, not to the
                                // config's defaultValue.
                                configs.forEachIndexed { index, config ->
                                    if (index < configTexts.size) {
                                        val defaultText = pagDefaultTexts.getOrNull(index) ?: ""
                                        configTexts[index] = resolveInitialCoverText(config, defaultText, scriptBean, userNickname)
                                    }
                                }
                                refreshPagPreview(pagViewRef, pagFileRef, configs, configTexts)
                            },
                            {
                                // Applies the edited texts to the preview before hiding the
                                // editor.
                                refreshPagPreview(pagViewRef, pagFileRef, configs, configTexts)
                                showEditor.value = false
                            },
                        )
                    }
                }
            }
        }
    }

    // Stays up while an image layer is waiting for the portrait to be processed.
    LoadingDialog(hasImageLayer && !imageLayerReady.value, text = "正在生成封面...")

    LoadingDialog(isLoading.value, text = "合成封面中...")
}
