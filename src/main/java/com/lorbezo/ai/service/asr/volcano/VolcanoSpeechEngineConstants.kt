/*
 * Fixed connection, credential and language values that VolcanoASREngine copies into engine
 * options when it configures each engine.
 */
package com.lorbezo.ai.service.asr.volcano

class VolcanoSpeechEngineConstants {
    companion object {
        const val ASR_URI = "/api/v3/sauc/bigmodel_nostream"
        const val RESOURCE_ID = "volc.seedasr.sauc.duration"
        const val CLUSTER = "Doubao_Seed_ASR_AUC_2.02000000839539027362"
        const val APP_ID = "YOUR_APP_ID"
        const val APP_TOKEN = "YOUR_APP_TOKEN"
        const val ASR_ADDRESS = "wss://openspeech.bytedance.com"
        const val ASR_LANGUAGE = "zh-CN"
    }
}
