package com.lorbezo.ai.ui.smartshootingediting

private val NoOpAction4: () -> Unit = {}
