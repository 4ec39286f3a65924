package com.lorbezo.ai.ui.smartshootingediting

private val NoOpAction7: () -> Unit = {}
