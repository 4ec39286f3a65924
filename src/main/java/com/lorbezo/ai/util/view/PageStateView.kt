/*
 * Wraps a page's loading, empty, error and content views in one FrameLayout so that at most one of
 * them is visible at a time. The three status layouts are inflated and added once in init, while
 * the content view is supplied later through setContentView. Each show method records the new
 * state in currentState, hides every child through hideAllViews and reveals the matching one; a
 * call for the state that is already current does nothing. The setState methods only change texts
 * or the image and never switch state, and the retry button forwards clicks to whatever listener
 * is registered at click time.
 */
package com.lorbezo.ai.util.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.lorbezo.ai.R

/**
 * 页面状态视图封装
 * 统一管理加载中、空状态、错误状态、正常内容等状态
 */
class PageStateView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    
    /**
     * The four mutually exclusive states; after init, currentState changes only through the show
     * methods because its setter is private.
     */
    enum class State {
        LOADING,    // 加载中
        EMPTY,      // 空状态
        ERROR,      // 错误状态
        CONTENT     // 正常内容
    }
    
    // 当前状态
    var currentState: State = State.LOADING
        private set
    
    // 子视图容器
    private val loadingView: View
    private val emptyView: View
    private val errorView: View
    /**
     * Null until setContentView runs; every use goes through a safe call, so showing or hiding
     * content before then changes nothing on screen.
     */
    private var contentView: View? = null
    
    // 状态视图组件
    private val loadingProgressBar: ProgressBar
    private val loadingTextView: TextView
    private val emptyImageView: ImageView
    private val emptyTextView: TextView
    private val errorTextView: TextView
    private val retryButton: TextView
    
    // 事件监听器
    private var onRetryClickListener: (() -> Unit)? = null
    
    /**
     * Inflating with attachToRoot false returns each layout's own root, which is added explicitly
     * below; later children draw above earlier ones in the FrameLayout, but only one is made
     * visible at once.
     */
    init {
        val inflater = LayoutInflater.from(context)
        
        // 创建状态视图
        loadingView = inflater.inflate(R.layout.page_state_loading, this, false)
        emptyView = LayoutInflater.from(context).inflate(R.layout.page_state_empty, this, false)
        errorView = LayoutInflater.from(context).inflate(R.layout.page_state_error, this, false)
        
        // 获取子视图引用
        loadingProgressBar = loadingView.findViewById(R.id.loading_progress)
        loadingTextView = loadingView.findViewById(R.id.loading_text)
        emptyImageView = emptyView.findViewById(R.id.empty_image)
        emptyTextView = emptyView.findViewById(R.id.empty_text)
        errorTextView = errorView.findViewById(R.id.error_text)
        retryButton = errorView.findViewById(R.id.retry_button)
        
        // 设置重试按钮点击事件
        retryButton.setOnClickListener {
            // The listener field is read on each click rather than captured here, so
            // setOnRetryClickListener may be called at any time; while it is null a click does
            // nothing.
            onRetryClickListener?.invoke()
        }
        
        // 添加视图到容器
        addView(loadingView)
        addView(emptyView)
        addView(errorView)
        
        // 初始隐藏所有状态视图
        loadingView.visibility = View.GONE
        emptyView.visibility = View.GONE
        errorView.visibility = View.GONE
        
        // 默认处于加载状态，并显示加载视图
        currentState = State.LOADING
        // currentState already starts as LOADING, so showLoading would return early; the loading
        // view must therefore be made visible directly here.
        loadingView.visibility = View.VISIBLE
    }
    
    /**
     * 设置正常内容视图
     */
    fun setContentView(view: View) {
        // 设置新的内容视图
        contentView = view
        // The view is added after the three status views, so it sits on top of them and stays
        // hidden until showContent. If the page is already LOADING, the following showLoading
        // returns early and the loading view simply stays visible; from any other state it
        // switches back to loading.
        addView(view)
        
        // 初始隐藏内容视图
        view.visibility = View.GONE
        
        // 默认显示加载状态
        showLoading()
    }
    
    /**
     * 显示加载状态
     */
    fun showLoading() {
        // The same-state guard makes repeated calls idempotent; the other three show methods use
        // the same check.
        if (currentState == State.LOADING) return
        
        currentState = State.LOADING
        hideAllViews()
        loadingView.visibility = View.VISIBLE
    }
    
    /**
     * 显示空状态
     */
    fun showEmpty() {
        if (currentState == State.EMPTY) return
        
        currentState = State.EMPTY
        hideAllViews()
        emptyView.visibility = View.VISIBLE
    }
    
    /**
     * 显示错误状态
     */
    fun showError() {
        if (currentState == State.ERROR) return
        
        currentState = State.ERROR
        hideAllViews()
        errorView.visibility = View.VISIBLE
    }
    
    /**
     * 显示正常内容
     */
    fun showContent() {
        if (currentState == State.CONTENT) return
        
        currentState = State.CONTENT
        hideAllViews()
        // If no content view has been set, every child stays hidden while currentState still
        // reports CONTENT.
        contentView?.visibility = View.VISIBLE
    }
    
    /**
     * 设置空状态图片和文本
     */
    fun setEmptyState(
        imageRes: Int? = null,
        textRes: Int? = null,
        text: String? = null
    ) {
        // A null argument leaves the current image or text untouched; when both textRes and text
        // are given, textRes wins and text is ignored.
        imageRes?.let { emptyImageView.setImageResource(it) }
        
        if (textRes != null) {
            emptyTextView.setText(textRes)
        } else if (text != null) {
            emptyTextView.text = text
        }
    }
    
    /**
     * 设置错误状态文本
     */
    fun setErrorState(
        textRes: Int? = null,
        text: String? = null,
        buttonTextRes: Int? = null,
        buttonText: String? = null
    ) {
        // The message and the button label are chosen independently, each preferring its resource
        // id over its plain string and keeping the old value when both are null.
        if (textRes != null) {
            errorTextView.setText(textRes)
        } else if (text != null) {
            errorTextView.text = text
        }
        
        if (buttonTextRes != null) {
            retryButton.setText(buttonTextRes)
        } else if (buttonText != null) {
            retryButton.text = buttonText
        }
    }
    
    /**
     * 设置加载状态文本
     */
    fun setLoadingState(
        textRes: Int? = null,
        text: String? = null
    ) {
        // Same rule as the other setters: textRes over text, and no change when both are null.
        if (textRes != null) {
            loadingTextView.setText(textRes)
        } else if (text != null) {
            loadingTextView.text = text
        }
    }
    
    /**
     * 隐藏所有状态视图
     */
    private fun hideAllViews() {
        // Clears every child, including the content view when one exists, so each show method can
        // then make exactly one visible.
        loadingView.visibility = View.GONE
        emptyView.visibility = View.GONE
        errorView.visibility = View.GONE
        contentView?.visibility = View.GONE
    }
    
    /**
     * 是否处于加载状态
     */
    fun isLoading(): Boolean = currentState == State.LOADING
    
    /**
     * 是否处于空状态
     */
    fun isEmpty(): Boolean = currentState == State.EMPTY
    
    /**
     * 是否处于错误状态
     */
    fun isError(): Boolean = currentState == State.ERROR
    
    /**
     * 是否处于正常内容状态
     */
    fun isContent(): Boolean = currentState == State.CONTENT

    /**
     * 设置重试按钮点击监听
     */
    fun setOnRetryClickListener(listener: (() -> Unit)?) {
        // Replaces any earlier listener; passing null makes retry clicks do nothing.
        onRetryClickListener = listener
    }
}
