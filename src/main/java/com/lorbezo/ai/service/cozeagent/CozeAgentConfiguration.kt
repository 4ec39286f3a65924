package com.lorbezo.ai.service.cozeagent

/**
 * Only apiKey, botId and userId are required; the rest have defaults.
 */
data class CozeAgentConfiguration(
    val apiKey: String,
    val botId: String,
    val userId: String,
    val baseUrl: String = "https://api.coze.cn",
    val connectorId: String = "1024",
)
