/*
 * Holds one CustomScriptRepository for as long as the activity's ViewModel lives.
 */
package com.lorbezo.ai.ui.customscript

import androidx.lifecycle.ViewModel

class CustomScriptActivityViewModel : ViewModel() {
    val repository = CustomScriptRepository()
}
