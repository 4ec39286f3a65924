/*
 * Maps a grid index to its AgeOption's key using the supplied key function.
 */
package com.lorbezo.ai.ui.mine

import com.lorbezo.ai.bean.AgeOption

internal class GenderAgeKeyLookup(
    private val key: (AgeOption) -> String,
    private val items: List<AgeOption>,
) :
    (Int) -> String {
    override operator fun invoke(index: Int): String = key(items[index])
}
