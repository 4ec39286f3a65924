/*
 * Full-screen editor dialog for one script's text, backed by ScriptEditContentManager, which keeps
 * an edited copy per script id apart from the original. setData loads any stored edit into
 * currentText, and onCreate fills the field from currentText, so either order ends with that text
 * shown. Each change refreshes the counter and shows the recover button only while the field
 * differs from the original. Saving stores the text and reports it through onContentChanged,
 * recovering deletes the stored edit, and closing goes through dismiss.
 */
package com.lorbezo.ai.ui.record

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.lorbezo.ai.dao.ScriptEditContentManager
import com.lorbezo.ai.databinding.SubtitleEditPopupLayoutBinding
import com.lorbezo.ai.ui.dialog.CommonDialog
import kotlinx.coroutines.launch

/**
 * lifecycleOwner supplies the coroutine scope for every storage call, so that work follows the
 * owner's lifecycle rather than the dialog's.
 */
class SubtitleEditPopup(
    context: Context,
    private val lifecycleOwner: LifecycleOwner,
    private val onContentChanged: (String) -> Unit,
    private val onDismiss: (() -> Unit)? = null
) : Dialog(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen) {

    private lateinit var binding: SubtitleEditPopupLayoutBinding
    /**
     * Stays 0 until setData runs, so a save or delete before then uses id 0.
     */
    private var scriptId: Int = 0
    /**
     * Text last loaded or saved; a back press compares the field against it to decide whether to
     * ask before closing.
     */
    private var currentText: String = ""
    /**
     * Unedited script text; the recover button is visible only while the field differs from it.
     */
    private var originalText: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        binding = SubtitleEditPopupLayoutBinding.inflate(LayoutInflater.from(context))
        setContentView(binding.root)

        window?.apply {
            setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
            )
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        }
        
        setupViews()
        setupListeners()
    }

    private fun setupViews() {
        // Applies text that setData loaded before creation; if loading finishes later, setData
        // fills the field itself.
        binding.contentEt.setText(currentText)
        updateCharCount()
        checkContentModified()
        
        binding.contentEt.isVerticalScrollBarEnabled = true
        binding.contentEt.movementMethod = android.text.method.ScrollingMovementMethod()
        binding.contentEt.isLongClickable = true
        binding.contentEt.setTextIsSelectable(true)
        binding.contentEt.inputType = android.text.InputType.TYPE_CLASS_TEXT or 
                                       android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                                       android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        
        // Posted so the text is laid out first; the cursor then goes to the end and the view
        // scrolls to the bottom.
        binding.contentEt.post {
            binding.contentEt.setSelection(currentText.length)
            binding.contentEt.scrollTo(0, binding.contentEt.layout?.height ?: 0)
        }
    }

    private fun setupListeners() {
        binding.backIv.setOnClickListener {
            handleBackPress()
        }

        binding.completeIv.setOnClickListener {
            saveAndDismiss()
        }

        binding.recoverIv.setOnClickListener {
            showRecoverConfirmDialog()
        }

        binding.contentEt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            
            // Also fires for setText, so loading or recovering text updates the counter and
            // recover button too.
            override fun afterTextChanged(s: Editable?) {
                updateCharCount()
                checkContentModified()
            }
        })
    }

    private fun checkContentModified() {
        val isModified = binding.contentEt.text.toString() != originalText
        binding.recoverIv.visibility = if (isModified) View.VISIBLE else View.GONE
    }

    private fun handleBackPress() {
        val newContent = binding.contentEt.text.toString()
        // Example: with a stored edit "ab", a field of "ab" closes at once, while "abc" asks
        // first, and the left button closes without saving.
        if (newContent != currentText) {
            showSaveConfirmDialog(newContent)
        } else {
            dismiss()
        }
    }

    private fun showSaveConfirmDialog(content: String) {
        CommonDialog.Builder(context)
            .setTitle("是否保存脚本")
            .setLeftButtonText("取消")
            .setRightButtonText("确定")
            .setCancelable(true)
            .setCanceledOnTouchOutside(true)
            .setOnLeftButtonClickListener { _, _ ->
                dismiss()
            }
            .setOnRightButtonClickListener { _, _ ->
                lifecycleOwner.lifecycleScope.launch {
                    // The callback, the state update and the close run only after the save call
                    // returns.
                    ScriptEditContentManager.saveEditContent(scriptId, content)
                    onContentChanged(content)
                    currentText = content
                    dismiss()
                }
            }
            .show()
    }

    private fun showRecoverConfirmDialog() {
        CommonDialog.Builder(context)
            .setTitle("确认恢复脚本")
            .setLeftButtonText("取消")
            .setRightButtonText("确定")
            .setCancelable(true)
            .setCanceledOnTouchOutside(true)
            .setOnLeftButtonClickListener { _, _ -> }
            .setOnRightButtonClickListener { _, _ ->
                recoverOriginalContent()
            }
            .show()
    }

    private fun saveAndDismiss() {
        val newContent = binding.contentEt.text.toString()
        
        // Saves even when the text is unchanged, then reports it and closes.
        lifecycleOwner.lifecycleScope.launch {
            ScriptEditContentManager.saveEditContent(scriptId, newContent)
            onContentChanged(newContent)
            currentText = newContent
            dismiss()
        }
    }

    private fun recoverOriginalContent() {
        lifecycleOwner.lifecycleScope.launch {
            // With the stored edit gone, a later setData falls back to the original text.
            ScriptEditContentManager.deleteEditContent(scriptId)
            binding.contentEt.setText(originalText)
            currentText = originalText
            updateCharCount()
            binding.recoverIv.visibility = View.GONE
            // Unlike the save paths, the dialog stays open after a recover.
            onContentChanged(originalText)
            binding.contentEt.post {
                binding.contentEt.setSelection(originalText.length)
                binding.contentEt.scrollTo(0, binding.contentEt.layout?.height ?: 0)
            }
        }
    }

    private fun updateCharCount() {
        val count = binding.contentEt.text.length
        // Shows the length against a fixed 6000, so 12 characters gives "12/6000"; the length is
        // not limited here.
        binding.charCountTv.text = "$count/6000"
    }

    fun setData(scriptId: Int, originalContent: String) {
        this.scriptId = scriptId
        this.originalText = originalContent
        
        lifecycleOwner.lifecycleScope.launch {
            // No stored edit means the original text is used.
            val editedContent = ScriptEditContentManager.getEditContent(scriptId) ?: originalContent
            currentText = editedContent
            
            // Before onCreate only currentText is set, and setupViews applies it.
            if (::binding.isInitialized) {
                binding.contentEt.setText(editedContent)
                updateCharCount()
                binding.contentEt.setTextIsSelectable(true)
                binding.contentEt.isLongClickable = true
                binding.contentEt.inputType = android.text.InputType.TYPE_CLASS_TEXT or 
                                               android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                                               android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                binding.contentEt.post {
                    binding.contentEt.setSelection(editedContent.length)
                    binding.contentEt.scrollTo(0, binding.contentEt.layout?.height ?: 0)
                }
            }
        }
    }

    override fun show() {
        super.show()
        // super.show() runs onCreate on first display, so binding exists here; focus and the
        // keyboard are requested 100 ms later.
        binding.contentEt.postDelayed({
            binding.contentEt.requestFocus()
            showKeyboard()
        }, 100)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        handleBackPress()
    }

    override fun dismiss() {
        hideKeyboard()
        // Runs on every close path, including after a save or a cancel, before the dialog is
        // removed.
        onDismiss?.invoke()
        super.dismiss()
    }
    
    private fun showKeyboard() {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(binding.contentEt, InputMethodManager.SHOW_IMPLICIT)
    }
    
    private fun hideKeyboard() {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(binding.contentEt.windowToken, 0)
    }
}
