/*
 * Shows a menu dialog with remove, add and cancel items over a transparent window background. The
 * remove and add items only run their callbacks and leave the dialog open, so closing after them
 * is up to the callers; the cancel item and outside taps dismiss it. showAddItem shows or hides
 * the add item and its divider together. Its setter updates them whenever the views exist, and
 * onCreate reapplies the stored value, so setting it before the dialog is first shown also takes
 * effect.
 */
package com.lorbezo.ai.ui.dialog

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import com.lorbezo.ai.R

class MyProductMenuDialog(
    context: Context,
    val removeCallback: () -> Unit,
    val addCallBack: () -> Unit
) : AppCompatDialog(context) {

    var showAddItem = true
        set(value) {
            field = value
            findViewById<TextView>(R.id.add_item_tv)?.visibility = if (value) View.VISIBLE else View.GONE
            findViewById<View>(R.id.add_item_divider_view)?.visibility = if (value) View.VISIBLE else View.GONE
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.myproduct_menu)
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        findViewById<TextView>(R.id.remove_item_tv)?.setOnClickListener {
            removeCallback()
        }

        val addItemTv = findViewById<TextView>(R.id.add_item_tv)
        addItemTv?.setOnClickListener {
            addCallBack()
        }

        val dividerView = findViewById<View>(R.id.add_item_divider_view)
        val visibility = if (showAddItem) View.VISIBLE else View.GONE
        addItemTv?.visibility = visibility
        dividerView?.visibility = visibility

        val cancelTv = findViewById<TextView>(R.id.cancel_item_tv)
        cancelTv?.setOnClickListener {
            if (isShowing) {
                dismiss()
            }
        }
        setCanceledOnTouchOutside(true)
    }
}
