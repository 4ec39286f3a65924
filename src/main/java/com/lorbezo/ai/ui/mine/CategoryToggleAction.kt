package com.lorbezo.ai.ui.mine

import com.lorbezo.ai.mine.InterestPreferencesViewModel

/**
 * 分类切换回调
 *
 * @param selectedCategorySet 当前已选分类ID集合
 * @param isSelected 当前分类是否已选中
 * @param categoryId 分类ID
 * @param viewModel 用户偏好视图模型，用于更新选中分类
 */
internal class CategoryToggleAction(
    private val selectedCategorySet: Set<String>,
    private val isSelected: Boolean,
    private val categoryId: String,
    private val viewModel: InterestPreferencesViewModel
) : () -> Unit {
    override fun invoke() {
        // 切换分类选择状态
        val newSelected = if (isSelected) {
            // Uses the state captured at construction, so repeated calls on one instance apply the
            // same change.
            selectedCategorySet - categoryId // 移除已选分类
        } else {
            selectedCategorySet + categoryId // 添加新分类
        }
        // Set arithmetic ignores duplicate IDs, and the result is sent joined with commas.
        viewModel.updateSelectedCategories(newSelected.joinToString(","))
    }
}
