package com.lorbezo.ai.ui.smartshootingediting

private val NoOpAction3: () -> Unit = {}
