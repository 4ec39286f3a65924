/*
 * Ignores the result Intent and reloads the fragment's data.
 */
package com.lorbezo.ai.ui.record

import android.content.Intent

class ProductAdapterResultReloader1(
    private val fragment: MyProductFragment,
) : (Intent?) -> Unit {

    override fun invoke(intent: Intent?) {
        fragment.getData()
    }
}
