package com.lorbezo.ai.ui.smartshootingediting

private val NoOpAction6: () -> Unit = {}
