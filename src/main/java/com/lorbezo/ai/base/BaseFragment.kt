/*
 * Base for fragments whose view comes from a ViewBinding factory that the subclass passes in; it
 * matches a binding class's three-argument inflate. The binding is created in onCreateView, then
 * the three subclass hooks run once for that view, and the binding is dropped in onDestroyView. A
 * fragment that returns from the back stack therefore gets a new binding and runs the hooks again.
 */
package com.lorbezo.ai.base

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.viewbinding.ViewBinding
import com.lorbezo.ai.util.ToastUtil

/**
 * Binds the layout and runs the subclass hooks in the same order as [BaseActivity]. The binding
 * lives from onCreateView to onDestroyView.
 */
abstract class BaseFragment<VB : ViewBinding>(
    private val bindingInflater: (LayoutInflater, ViewGroup?, Boolean) -> VB
) : Fragment() {

    private var _binding: VB? = null

    val binding: VB
        get() = _binding ?: throw IllegalStateException("Binding is only valid between onCreateView and onDestroyView")

    /**
     * False before onCreateView and after onDestroyView, e.g. when a hidden fragment is notified.
     */
    val hasViewBinding: Boolean
        get() = _binding != null

    /**
     * This is read when a result arrives, not when the activity is launched, so whichever callback
     * is set at that moment gets the result Intent. If it is null, the result is ignored.
     */
    var activityResultCallback: ((Intent?) -> Unit)? = null

    /**
     * This is registered as a property initializer, during construction. The Activity Result API
     * requires registration to happen before the fragment is created.
     */
    val activityResultLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            activityResultCallback?.invoke(result.data)
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToParent is false because the FragmentManager adds the returned root to container
        // itself.
        _binding = bindingInflater(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initialize()
        observeData()
        setListeners()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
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

    fun toast(message: String, duration: Int = Toast.LENGTH_SHORT) {
        ToastUtil.showShortMessage(requireContext(), message, duration)
    }
}
