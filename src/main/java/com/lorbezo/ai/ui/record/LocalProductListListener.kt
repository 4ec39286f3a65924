/*
 * Stores each delivered local script list on the fragment, replacing allLocalProduct wholesale.
 */
package com.lorbezo.ai.ui.record

import com.lorbezo.ai.bean.LocalScriptBean

internal class LocalProductListListener(
  private val fragment: MyProductFragment,
) : (List<LocalScriptBean>) -> Unit {

  override fun invoke(value: List<LocalScriptBean>) {
    fragment.allLocalProduct = value
  }
}
