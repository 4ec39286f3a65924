/*
 * Ignores the result Intent, even null, and calls getData.
 */
package com.lorbezo.ai.ui.record

import android.content.Intent

class ProductAdapterResultReloader2(
    private val fragment: MyProductFragment,
) : (Intent?) -> Unit {

    override fun invoke(intent: Intent?) {
        fragment.getData()
    }
}
