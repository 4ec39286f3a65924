package com.lorbezo.ai.ui.cover

import androidx.lifecycle.ViewModel

/**
 * ViewModel for this cover step; it declares no state or methods of its own.
 */
class CoverStepThreeViewModel : ViewModel()
