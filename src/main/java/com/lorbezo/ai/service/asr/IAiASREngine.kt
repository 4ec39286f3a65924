/*
 * Defines the contract every ASR engine fulfils, from setup with an Android context through
 * listener registration, starting and stopping recognition and release, plus options such as hot
 * words, their weight and a user id.
 */
package com.lorbezo.ai.service.asr

import android.app.Application
import android.content.Context

interface IAiASREngine {
    fun initASR(context: Context, application: Application)
    fun setASREngineListener(listener: ASREngineListener?)
    fun startASREngine()
    fun stopASREngine()
    fun release()
    fun setHotWords(hotWords: List<String>)
    
    /**
     * 设置热词权重
     * @param weight 热词权重
     */
    fun setHotWordWeight(weight: Int)
    
    /**
     * 设置用户ID
     * @param uid 用户ID
     */
    fun setOptionUserId(uid: String)
}
