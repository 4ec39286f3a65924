/*
 * Runs an interest-preference setup flow for a user. The activity reads an entry type from its
 * launching intent and gives it to the shared view model. It then starts the config request and
 * collects three state flows: config, saved preferences and save result. A successful config load
 * stores the config and then requests the user's saved preferences. A successful save notifies
 * PreferencesEventManager and leaves through nextAction. The Compose part hosts a two-route
 * NavHost: the login entry opens gender/age selection first, any other entry opens content
 * preferences directly, and both screens read their selections from the one view model.
 */
package com.lorbezo.ai.ui.mine

import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import com.lorbezo.ai.MainActivity
import com.lorbezo.ai.base.BaseComposeActivity
import com.lorbezo.ai.mine.InterestPreferencesViewModel
import com.lorbezo.ai.network.UiState
import com.lorbezo.ai.util.LogUtil
import com.lorbezo.ai.util.PreferencesEventManager
import kotlinx.coroutines.launch
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.lorbezo.ai.R
import com.lorbezo.ai.ui.compose.extensions.clickableNoIndication
import androidx.compose.runtime.rememberUpdatedState

/**
 * Hosts the preference screens and turns view-model request results into toasts, event
 * notifications and navigation away from this activity.
 */
class InterestPreferencesActivity : BaseComposeActivity() {
    /**
     * Scoped to the activity by viewModels(), so the screens and the collectors in initActions all
     * use this one instance and its selection state.
     */
    private val viewModel: InterestPreferencesViewModel by viewModels()
    /**
     * Stays "login" unless the intent carries EXTRA_ENTRY_TYPE; it decides the composables' start
     * route.
     */
    private var entryType: String = ENTRY_TYPE_LOGIN

    /**
     * Callers put ENTRY_TYPE_LOGIN or ENTRY_TYPE_PROFILE under EXTRA_ENTRY_TYPE. Any value other
     * than "login" takes the non-login paths, because every check here compares only against
     * "login".
     */
    companion object {
        const val EXTRA_ENTRY_TYPE = "entry_type"
        const val ENTRY_TYPE_LOGIN = "login"
        const val ENTRY_TYPE_PROFILE = "profile"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 获取入口类型
        entryType = intent.getStringExtra(EXTRA_ENTRY_TYPE) ?: ENTRY_TYPE_LOGIN
        // The view model's copy is what nextAction and both screens read, so it must be set before
        // initActions starts the requests.
        viewModel.setEntryType(entryType)
        
        // Runs after setEntryType, so a save result that arrives through the collectors already
        // sees the correct entry type.
        initActions()
    }

    override fun setComposeContent() {
        setComposeContent {
            // Back always opens MainActivity. Skip goes through nextAction, so it follows the same
            // login/profile split as a successful save.
            InterestPreferencesApp(
                statusBarPadding = getStatusBarPadding(),
                entryType = entryType,
                viewModel = viewModel,
                onBackClick = {
                    startActivity(Intent(this, MainActivity::class.java))
                },
                onSkipClick = {
                    nextAction()
                }
            )
        }
    }

    /**
     * Reads the entry type from the view model, not the field. With "login" it starts
     * MainActivity; with "profile", or any other value, it finishes and returns to the caller.
     */
    fun nextAction() {
        if (viewModel.entryType.value == ENTRY_TYPE_LOGIN)
            startActivity(Intent(this, MainActivity::class.java))
        else
            finish()
    }

    /**
     * Fires the config request once, then starts three collectors in lifecycleScope, so they stop
     * when the activity is destroyed.
     */
    private fun initActions() {
        // 监听偏好配置状态
        viewModel.fetchPreferencesConfig()

        lifecycleScope.launch {
            viewModel.preferencesConfigState.collect { state ->
                when (state) {
                    is UiState.Success -> {
                        // state.data.data is the payload inside the response wrapper. It is stored
                        // before fetchMyPreferences runs, so saved preferences are requested only
                        // after the config has arrived. A config error shows a toast and never
                        // requests them.
                        viewModel.updatePreferencesConfig(state.data.data)
                        // 获取用户保存的偏好
                        viewModel.fetchMyPreferences()
                    }
                    is UiState.Error -> toast(state.message)
                    else -> {}
                }
            }
        }

        lifecycleScope.launch {
            // Only success is handled here. A failure to load saved preferences leaves the
            // selections at whatever the view model already holds, with no message.
            viewModel.myPreferencesState.collect { state ->
                when (state) {
                    is UiState.Success -> {
                        viewModel.updateMyPreferences(state.data.data)
                    }

                    else -> {}
                }
            }
        }

        // 监听保存偏好状态
        lifecycleScope.launch {
            // On success, listeners are notified before nextAction may finish the activity. On
            // error, a toast is shown and the user stays on the current screen, where pressing
            // save again starts a new attempt.
            viewModel.savePreferencesState.collect { state ->
                when (state) {
                    is UiState.Success -> {
                        LogUtil.d("InterestPreferencesActivity", "Preferences saved successfully, notifying listeners")
                        // 通知偏好已更新
                        PreferencesEventManager.notifyPreferencesChanged()
                        // 保存成功，根据入口类型决定操作
                        nextAction()
                    }

                    is UiState.Error -> {
                        toast(state.message)
                    }

                    else -> {}
                }
            }
        }
    }

}

/**
 * Draws a cropped full-screen background and lays a NavHost over it, offset by the status bar
 * height. When entryType is null it is not "login", so the start route is content_preferences and
 * orEmpty passes "" to that destination.
 */
@Composable
fun InterestPreferencesApp(
    modifier: Modifier = Modifier,
    statusBarPadding: Dp,
    entryType: String? = "login",
    viewModel: InterestPreferencesViewModel,
    onSkipClick: () -> Unit,
    onBackClick: () -> Unit,
) {
    Box(
        modifier,
        contentAlignment = Alignment.TopStart
    ) {
        // 添加背景
        Image(
            painter = painterResource(R.mipmap.common_bg),
            contentDescription = "",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )

        // Remembered so the same controller survives recomposition. Both destination builders get
        // it, so they can move between the two routes.
        val navController = rememberNavController()
        NavHost(
            navController = navController,
            startDestination = if (entryType == "login") "gender_age_selection" else "content_preferences",
            modifier = Modifier.padding(top = statusBarPadding),
        ) {
            // The builder result is invoked with the back stack entry `it` to produce this route's
            // content.
            composable("gender_age_selection") {
                GenderAgeDestinationLambda(
                    viewModel = viewModel,
                    onSkipClick = onSkipClick,
                    onBackClick = onBackClick,
                    navController = navController
                )(it)
            }
            // Reached directly for non-login entries, or through navController from the gender/age
            // route.
            composable("content_preferences") {
                ContentPreferencesDestinationLambda(
                    viewModel = viewModel,
                    onSkipClick = onSkipClick,
                    entryType = entryType.orEmpty(),
                    navController = navController,
                    onBackClick = onBackClick
                )(it)
            }
        }
    }
}


/**
 * Shows gender options in a row and age options in a two-column grid, both taken from the config.
 * Taps write the choice into the view model, and the collected flows redraw the marks. Next only
 * calls onNextClick once both a gender and an age are chosen.
 */
@Composable
fun GenderAgeSelectionScreen(
    viewModel: InterestPreferencesViewModel,
    onNextClick: () -> Unit,
    onSkipClick: () -> Unit,
    onBackClick: () -> Unit,
) {
    // preferencesConfigResponse supplies the options; the other three flows hold the current
    // choices and the entry type.
    val preferencesConfigResponse by viewModel.preferencesConfigResponse.collectAsState()
    val selectedGender by viewModel.selectedGender.collectAsState()
    val selectedAge by viewModel.selectedAge.collectAsState()
    val entryType by viewModel.entryType.collectAsState()
    val context = LocalContext.current

    // While the config is null, both lists are empty, so nothing is drawn and Next stays grey.
    val genderOptions = preferencesConfigResponse?.gender ?: emptyList()
    val ageOptions = preferencesConfigResponse?.age ?: emptyList()
    // 检查是否选择了性别和年龄
    val isGenderSelected = selectedGender != null
    val isAgeSelected = selectedAge != null
    // Controls only the button colours; the click handler checks the two flags again on its own.
    val isBothSelected = isGenderSelected && isAgeSelected

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Transparent),
        horizontalAlignment = Alignment.Start
    ) {
        com.lorbezo.ai.ui.compose.Toolbar(
            onBackClick = { onBackClick.invoke() },
            rightContent = {
                if (entryType == "login") {
                    // The skip link appears only for the login entry; a profile visit has no skip.
                    Text(
                        text = "跳过",
                        color = Color.Black,
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center,
                        modifier = Modifier
                            .wrapContentSize()
                            .padding(12.dp)
                            .clickable {
                                onSkipClick.invoke()
                            }
                    )
                }

            }
        )
        Column(
            modifier = Modifier
                .fillMaxSize()
                .weight(1f)
                .padding(horizontal = 40.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // 性别选择标题
            Spacer(modifier = Modifier.height(50.dp))
            Column(
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = "选择性别",
                    fontSize = 24.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = Color(0xFF111B43)
                )
            }
            Spacer(modifier = Modifier.height(16.dp))
            // 性别选择按钮组
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 35.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {

                // 动态生成性别选项
                genderOptions.forEachIndexed { index, genderOption ->
                    val isSelected = selectedGender == genderOption.id
                    // Only the labels "男" and "男士" count as male. Every other label, including
                    // null, gets the female avatar and the second colour.
                    val isMale = genderOption.showText == "男" || genderOption.showText == "男士"
                    val selectedColor =
                        if (isMale) Color(0xFF2F80ED) else Color(0xFFFF4D8D)
                    // Maps short labels to long ones: "男" becomes "男士" and "女" becomes "女士". Other
                    // labels are shown as they are, and a null label becomes an empty string.
                    val displayText = when (genderOption.showText) {
                        "男" -> "男士"
                        "女" -> "女士"
                        else -> genderOption.showText ?: ""
                    }

                    // A separator goes before every option except the first. Two options get one
                    // "or" between them, three get two. weight(1f) gives each separator an equal
                    // share of the width the avatars leave free.
                    if (index > 0) {
                        // 中间分隔线
                        Text(
                            text = "or",
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = Color(0x401B243E),
                            textAlign = TextAlign.Center,
                            modifier = Modifier.padding(bottom = 38.dp).weight(1f)
                        )
                    }

                    // The avatar column and the label below it both send the same option id, so a
                    // tap on either selects the gender.
                    Column(
                        modifier = Modifier.wrapContentSize()
                            .clickableNoIndication {
                                viewModel.updateSelectedGender(
                                    genderOption.id
                                )
                            },
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Box(
                            modifier = Modifier.size(80.dp, 96.dp),
                            contentAlignment = Alignment.BottomCenter
                        ) {
                            // 头像
                            Image(
                                painter = painterResource(
                                    if (isMale) R.mipmap.ic_male_avatar else R.mipmap.ic_female_avatar
                                ),
                                contentDescription = "",
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Fit
                            )

                            // 对勾标记
                            if (isSelected) {
                                // The 9dp offset is half the badge's 18dp size. With BottomCenter
                                // alignment, this puts the badge's centre on the avatar box's
                                // bottom edge, so it straddles it.
                                Box(
                                    modifier = Modifier
                                        .offset(y = 9.dp).size(18.dp)
                                        .clip(CircleShape)
                                        .background(selectedColor)
                                        .border(2.dp, Color.White, CircleShape),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Icon(
                                        imageVector = Icons.Filled.Check,
                                        contentDescription = "",
                                        modifier = Modifier.size(12.dp),
                                        tint = Color.White
                                    )
                                }
                            }
                        }

                        // 性别标签
                        Spacer(modifier = Modifier.height(12.dp))
                        Box(
                            modifier = Modifier.width(80.dp), contentAlignment = Alignment.Center
                        ) {

                            // Selected labels switch to SemiBold and the option's colour;
                            // unselected ones use a faded colour.
                            Text(
                                text = displayText,
                                fontSize = 14.sp,
                                fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                                color = if (isSelected) selectedColor else Color(0x66111B43),
                                modifier = Modifier.clickableNoIndication {
                                    viewModel.updateSelectedGender(
                                        genderOption.id
                                    )
                                }
                            )
                        }
                    }
                }
            }

            // 年龄筛选标题
            Spacer(modifier = Modifier.height(40.dp))
            Text(
                text = "选择年龄",
                fontSize = 24.sp,
                fontWeight = FontWeight.SemiBold,
                color = Color(0xFF111B43)
            )

            // Below this, the ages are placed two per row. For example, 5 options give three rows,
            // with one item in the last row. Each cell gets selectedAge wrapped by
            // rememberUpdatedState, so it reads the latest choice without the grid being rebuilt.
            Spacer(modifier = Modifier.height(16.dp))

            // 年龄选择网格
            LazyVerticalGrid(
                columns = GridCells.Fixed(2), // 每行2个
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // Items are addressed by index, so GridItemContentLambda receives the whole list and reads
                // its own entry.
                items(ageOptions.size) { index ->
                    GridItemContentLambda(ageOptions, rememberUpdatedState(selectedAge), viewModel)(this, index)
                }
            }

            // 底部按钮
            Spacer(modifier = Modifier.weight(1f))

            // The combined case is checked first. Otherwise a user with nothing chosen would only
            // be told about gender. Example: gender chosen, age missing, so the first two branches
            // fail and the age toast is shown.
            Button(
                onClick = {
                    when {
                        !isGenderSelected && !isAgeSelected -> {
                            Toast.makeText(context, "请选择年龄和性别", Toast.LENGTH_SHORT)
                                .show()
                        }

                        !isGenderSelected -> {
                            Toast.makeText(context, "请选择性别", Toast.LENGTH_SHORT).show()
                        }

                        !isAgeSelected -> {
                            Toast.makeText(context, "请选择年龄", Toast.LENGTH_SHORT).show()
                        }

                        else -> {
                            onNextClick.invoke()
                        }
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(44.dp),
                shape = RoundedCornerShape(22.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (isBothSelected) Color(0xFF7514FF) else Color(0xFFCCCCCC),
                )
            ) {
                // The text colour follows isBothSelected, like the container, so the label stays
                // readable on both the grey and the filled button.
                Text(
                    text = "下一步",
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = if (isBothSelected) Color.White else Color(0xFF999999)
                )
            }
            // Fixed bottom gap under the button; the weighted spacer above it takes the remaining
            // height.
            Spacer(modifier = Modifier.height(85.dp))
        }
    }
}


/**
 * Lists the config's content categories in a scrollable two-column grid, with a save button below.
 * It decodes the view model's comma-joined selection string into a set for the cells. It also asks
 * the view model to extract one colour per category icon.
 */
@Composable
fun ContentPreferencesScreen(
    viewModel: InterestPreferencesViewModel,
    onSaveClick: () -> Unit,
    onSkipClick: () -> Unit,
    onBackClick: () -> Unit,
) {
    // The config gives the categories; selectedCategories, entryType and categoryColors come from
    // view-model flows as well.
    val preferencesConfigResponse by viewModel.preferencesConfigResponse.collectAsState()
    val selectedCategories by viewModel.selectedCategories.collectAsState()
    val entryType by viewModel.entryType.collectAsState()
    val categoryColors by viewModel.categoryColors.collectAsState()
    val context = LocalContext.current

    // While the config is null, the grid has no items, but the save button is still shown.
    val categoryOptions = preferencesConfigResponse?.categoryInfo ?: emptyList()

    // 当categoryOptions发生变化时，提取颜色
    LaunchedEffect(categoryOptions) {
        // The effect is keyed on the options list, so it runs again when a new list arrives.
        // Categories missing an id or an icon URL are skipped, and the colours are read back
        // through categoryColors.
        if (categoryOptions.isNotEmpty()) {
            categoryOptions.forEach { category ->
                category.categoryId?.let { categoryId ->
                    category.icon?.let { iconUrl ->
                        viewModel.extractCategoryColor(categoryId, iconUrl)
                    }
                }
            }
        }
    }

    // 将逗号分隔的字符串转换为Set<String>
    val selectedCategorySet = remember(selectedCategories) {
        // "a,b" becomes {"a","b"}, and repeated ids collapse into one. The empty check matters
        // because "".split(",") returns [""], which would otherwise put an empty id into the set.
        // The result is recomputed only when the string changes.
        if (selectedCategories.isNotEmpty()) selectedCategories.split(",").toSet() else emptySet()
    }

    Column(
        modifier = Modifier
            .fillMaxSize(), horizontalAlignment = Alignment.Start
    ) {
        com.lorbezo.ai.ui.compose.Toolbar(
            onBackClick = { onBackClick.invoke() },
            rightContent = {
                if (entryType == "login") {
                    // As on the first screen, skip is offered only for the login entry.
                    Text(
                        text = "跳过",
                        color = Color.Black,
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center,
                        modifier = Modifier
                            .wrapContentSize()
                            .padding(12.dp)
                            .clickable {
                                onSkipClick.invoke()
                            }
                    )
                }

            }
        )
        Column(
            modifier = Modifier
                .fillMaxSize()
                .weight(1f)
                .padding(horizontal = 40.dp), horizontalAlignment = Alignment.Start
        ) {
            // 第二页内容
            Spacer(modifier = Modifier.height(50.dp))
            Column(
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = "您感兴趣的内容是",
                    fontSize = 24.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = Color(0xFF111B43)
                )

                Spacer(modifier = Modifier.height(12.dp))

                Text(
                    text = "精准匹配高流量选题和智能剪辑模板",
                    fontSize = 12.sp,
                    color = Color(0xFF111B43)
                )
            }

            // 内容选项网格
            Spacer(modifier = Modifier.height(40.dp))

            // weight(1f) makes the grid take the height left between the heading and the button,
            // and scroll within it, so the button stays at the bottom however many categories
            // there are.
            LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Each cell gets the whole list and its index, the selected set, the view model
                // and the colour map wrapped by rememberUpdatedState.
                items(categoryOptions.size) { index ->
                    ContentPreferencesCategoryItem(
                        categoryOptions, selectedCategorySet,
                        viewModel, rememberUpdatedState(categoryColors)
                    )(this, index)
                }
            }

            // Together with the next spacer, this leaves a 32dp gap above the button.
            Spacer(modifier = Modifier.height(20.dp))
            // 底部保存按钮
            Spacer(modifier = Modifier.height(12.dp))

            // The click goes straight to onSaveClick, with no selection check here, unlike the
            // Next button on the gender/age screen.
            Button(
                onClick = onSaveClick,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(44.dp),
                enabled = true,
                shape = RoundedCornerShape(22.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF7514FF),
                    disabledContainerColor = Color(0xFFCCCCCC)
                )
            ) {
                // The button label comes from tryNowButtonLabel, called with the button's content
                // scope.
                ComposableSingletonsInterestPreferencesActivityKt.tryNowButtonLabel(this)
            }
            // Same 85dp bottom gap as the gender/age screen.
            Spacer(modifier = Modifier.height(85.dp))
        }
    }
}
