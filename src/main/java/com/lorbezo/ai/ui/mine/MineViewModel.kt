/*
 * A view model with no state or methods beyond AndroidViewModel's application reference.
 */
package com.lorbezo.ai.ui.mine

import android.app.Application

import androidx.lifecycle.AndroidViewModel

class MineViewModel(application: Application) : AndroidViewModel(application)
