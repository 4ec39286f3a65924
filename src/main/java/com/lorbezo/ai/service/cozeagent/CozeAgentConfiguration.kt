package com.lorbezo.ai.service.cozeagent

/**
 * Only apiKey, botId and userId are required; the rest have defaults. The api.base.url system
 * property, when set, points baseUrl at its "coze" path.
 */
data class CozeAgentConfiguration(
    val apiKey: String,
    val botId: String,
    val userId: String,
    val baseUrl: String = System.getProperty("api.base.url")?.let { it + "coze" } ?: "https://api.coze.cn",
    val connectorId: String = "1024",
)
