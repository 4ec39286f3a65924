/*
 * Inflates the subclass's view binding with the constructor-supplied factory and sets it as
 * content. It then runs the initialize, observeData and setListeners hooks in that order, and
 * finally applies a transparent immersive bar.
 */
package com.lorbezo.ai.base

import android.os.Bundle
import android.view.LayoutInflater
import androidx.viewbinding.ViewBinding
import com.gyf.immersionbar.ImmersionBar

abstract class BaseActivity<VB : ViewBinding>(
    private val bindingFactory: (LayoutInflater) -> VB
) : BaseAppCompatActivity() {

    lateinit var binding: VB
        protected set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The binding exists before any hook runs, so every hook can use it. Reading it before
        // this line throws, because it is lateinit.
        binding = bindingFactory(layoutInflater)
        setContentView(binding.root)
        initialize()
        observeData()
        setListeners()
        initImmersionBar()
    }

    /**
     * 可由子类重写以自定义沉浸式状态栏行为
     */
    protected open fun initImmersionBar() {
        ImmersionBar.with(this, false)
            .transparentBar()
            .statusBarDarkFont(true) // 状态栏字体深色
            .navigationBarDarkIcon(true) // 导航栏图标深色
            .init()
    }

    /**
     * 初始化视图
     */
    protected open fun initialize() {}

    /**
     * 观察数据变化
     */
    protected open fun observeData() {}

    /**
     * 设置监听器
     */
    protected open fun setListeners() {}
}
