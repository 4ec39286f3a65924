/*
 * Shows the logged-in user's record plan list in a RecyclerView wrapped by a PageStateView that
 * switches between loading, empty, content and error views. initialize sets up the state view, the
 * diff adapter and the list. Each onResume with a logged-in account starts a collection that asks
 * the ViewModel for the plan and then follows its flow. Tapping an item opens MaterialInfoAct, and
 * when a result comes back the plan is requested again so the running collector refreshes the
 * list.
 */
package com.lorbezo.ai.ui.record

import android.content.Intent
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.lorbezo.ai.base.BaseFragment
import com.lorbezo.ai.databinding.ScriptListLayoutBinding
import com.lorbezo.ai.ui.material.MaterialInfoAct
import com.lorbezo.ai.util.AccountUtil
import com.lorbezo.ai.util.LogUtil
import com.lorbezo.ai.util.view.PageStateView
import com.lorbezo.ai.network.UiState
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import unnamed.MaterialAdapterDiff

class NeedRecordFragment : BaseFragment<ScriptListLayoutBinding>(ScriptListLayoutBinding::inflate) {

    private lateinit var materialAdapter: MaterialAdapterDiff
    private lateinit var pageStateView: PageStateView
    private val recordViewModel: RecordViewModel by viewModels()
    /**
     * Holds the current collector so that a repeated onResume or a retry cancels it before
     * launching another, keeping a single collector on the flow.
     */
    private var loadJob: Job? = null


    /**
     * 初始化Fragment的View和数据
     */
    override fun initialize() {
        super.initialize()
        initPageStateView()
        initMaterialAdapter()
        setupRecyclerView()
    }

    override fun onResume() {
        super.onResume()
        // Loading starts only when the user is logged in; otherwise the page keeps whatever state
        // it already showed.
        if (AccountUtil.isLogin()){
            startDataLoading()
        }
    }

    private fun initPageStateView() {
        // 使用PageStateView管理状态
        pageStateView = binding.pageStateView

        // 将原有的内容布局移到PageStateView的内容视图中
        val recyclerView = binding.pageStateView.getChildAt(0) as? ConstraintLayout
        if (recyclerView != null) {
            // 从PageStateView中移除内容布局
            binding.pageStateView.removeView(recyclerView)
            // 设置为内容视图
            pageStateView.setContentView(recyclerView)
        }

        // 设置重试点击监听
        pageStateView.setOnRetryClickListener {
            startDataLoading()
        }

        LogUtil.d("PageStateView integration enabled successfully")
    }

    private fun startDataLoading() {
        pageStateView.showLoading()
        loadJob?.cancel()
        loadJob = viewLifecycleOwner.lifecycleScope.launch {
            recordViewModel.getRecordPlan()
            // collectLatest drops work on an older emission when a newer one arrives; states other
            // than Success and Error are ignored, so the loading view from startDataLoading stays
            // up.
            recordViewModel.recordPlanFlow.collectLatest { result ->
                if (result is UiState.Success) {
                    val recordPlanList = result.data.data.list
                    // An empty list is still submitted so stale items from an earlier load are
                    // cleared before the empty view appears.
                    if (recordPlanList.isEmpty()) {
                        // 空数据状态
                        materialAdapter.submitList(emptyList())
                        pageStateView.setEmptyState(
                            text = "暂无任务"
                        )
                        pageStateView.showEmpty()
                    } else {
                        // 有数据状态
                        materialAdapter.submitList(recordPlanList)
                        pageStateView.showContent()
                    }
                } else if (result is UiState.Error) {
                    // 错误状态
                    pageStateView.setErrorState(
                        text = "加载失败，请重试"
                    )
                    pageStateView.showError()
                }
            }
        }
    }

    private fun initMaterialAdapter() {
        materialAdapter = MaterialAdapterDiff {
            // 返回后重新加载任务列表
            activityResultCallback = {
                lifecycleScope.launch {
                    // This only triggers a fetch; the new data reaches the screen through the
                    // collector started in startDataLoading.
                    recordViewModel.getRecordPlan()
                }
            }
            activityResultLauncher.launch(
                Intent(
                    requireContext(),
                    MaterialInfoAct::class.java
                ).putExtra("dataId", it.id).putExtra("fromNeedRecord", true)
            )
        }
    }

    /**
     * 设置RecyclerView，包括布局管理器和适配器。
     */
    private fun setupRecyclerView() {
        binding.recyclerView.apply {
            layoutManager = LinearLayoutManager(context)
            adapter = materialAdapter
        }

    }
}
