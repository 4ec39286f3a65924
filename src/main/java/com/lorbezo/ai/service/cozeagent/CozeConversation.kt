/*
 * Identifies a conversation by its required id; the name may be null.
 */
package com.lorbezo.ai.service.cozeagent

data class CozeConversation(
    val id: String,
    val name: String? = null,
)
