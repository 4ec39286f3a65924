/*
 * The same identity mapping as IdentityIntOne: returns the given Int unchanged.
 */
package com.lorbezo.ai.ui.record.component

internal object IdentityIntTwo : (Int) -> Int { override fun invoke(p1: Int) = p1 }
