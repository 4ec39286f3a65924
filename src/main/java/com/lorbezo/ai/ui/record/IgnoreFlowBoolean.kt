/*
 * A suspending no-op that accepts a Boolean, discards it and returns Unit.
 */
package com.lorbezo.ai.ui.record

internal suspend fun ignoreFlowBoolean(value: Boolean) = Unit
