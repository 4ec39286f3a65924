/*
 * Returns, on every call, the same fragment it was constructed with.
 */
package com.lorbezo.ai.ui.record

import androidx.fragment.app.Fragment

private class ViewModelsFragmentProvider(private val fragment: Fragment) : () -> Fragment {

    override fun invoke(): Fragment = fragment
}
