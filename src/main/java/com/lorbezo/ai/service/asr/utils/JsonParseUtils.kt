/*
 * Pulls recognized text out of a JSON ASR response, falling back to the raw input whenever the
 * expected field is missing or the input is not valid JSON.
 */
package com.lorbezo.ai.service.asr.utils

import org.json.JSONObject

object JsonParseUtils {

    /**
     * 解析火山ASR识别结果
     */
    fun extractTextFromVolcanoASR(jsonData: String): String {
        return try {
            val jsonObject = JSONObject(jsonData)
            val result = jsonObject.optJSONObject("result")
            // E.g. {"result":{"text":"hi"}} gives hi, while {} or {"result":{}} gives the whole
            // input.
            val text = result?.optString("text", jsonData)
            text ?: jsonData
        } catch (e: Exception) {
            AiLogUtils.e("JsonParseUtils", "解析火山ASR JSON数据失败: ${e.message}, 原始数据: $jsonData")
            jsonData
        }
    }
}
