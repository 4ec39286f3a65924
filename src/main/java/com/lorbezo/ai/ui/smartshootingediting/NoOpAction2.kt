package com.lorbezo.ai.ui.smartshootingediting

private val NoOpAction2: () -> Unit = {}
