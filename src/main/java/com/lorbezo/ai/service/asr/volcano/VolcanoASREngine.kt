/*
 * Wraps a SpeechEngine as an IAiASREngine for speech recognition. Setters only store the user id
 * and hot words, and initASREngine reads them whenever it builds and configures an engine. initASR
 * prepares the SDK environment and builds the first engine, and each startASREngine destroys it
 * and builds a fresh one, so setter changes apply at the next start. One listener forwards engine
 * messages to the registered ASREngineListener, using the request id saved at engine start to name
 * the reported recording file.
 */
package com.lorbezo.ai.service.asr.volcano

import android.app.Application
import android.content.Context
import com.bytedance.speech.speechengine.SpeechEngine
import com.bytedance.speech.speechengine.SpeechEngineGenerator
import com.lorbezo.ai.service.asr.ASREngineListener
import com.lorbezo.ai.service.asr.IAiASREngine
import com.lorbezo.ai.service.asr.utils.AiLogUtils
import com.lorbezo.ai.service.asr.utils.FileUtils
import com.lorbezo.ai.service.asr.utils.JsonParseUtils
import java.util.UUID

class VolcanoASREngine : IAiASREngine {

    companion object {
        private const val TAG = "VolcanoASREngine"
    }

    /**
     * Kept from initASR so startASREngine can rebuild the engine; while it is null, startASREngine
     * builds and starts nothing.
     */
    private var context: Context? = null
    private var asrSpeechEngine: SpeechEngine? = null
    private var asrEngineListener: ASREngineListener? = null
    /**
     * A null or blank value makes each engine configuration use a new random UUID.
     */
    private var uid: String? = null

    private var hotWords: List<String>? = null

    /**
     * Set from the data of message 1001 and cleared on each start and on release; while it is
     * empty, message 1204 reports only the text and no file path.
     */
    private var reqId: String = ""

    override fun initASR(context: Context, application: Application) {

        this.context = context

        SpeechEngineGenerator.PrepareEnvironment(context, application)
        initASREngine(context)
    }

    override fun startASREngine() {

        // Destroying first means the new engine is configured with the current uid and hot words.
        asrSpeechEngine?.destroyEngine()
        asrSpeechEngine = null

        reqId = ""

        // 重新创建
        context?.let { initASREngine(it) }

        // Directives 2001 and 1000 are sent in this order, only after configuration and listener
        // setup.
        asrSpeechEngine?.apply {
            sendDirective(2001, "")
            sendDirective(1000, "")
        }
    }

    override fun stopASREngine() {

        asrSpeechEngine?.sendDirective(1100, "")
    }

    override fun setASREngineListener(listener: ASREngineListener?) {
        this.asrEngineListener = listener
    }

    override fun setHotWordWeight(weight: Int) {
    }

    /**
     * Only stored; it takes effect when the next engine is built.
     */
    override fun setHotWords(hotWords: List<String>) {
        this.hotWords = hotWords
    }

    override fun setOptionUserId(uid: String) {
        this.uid = uid
    }

    /**
     * The context is kept, so a later startASREngine still builds an engine, but its messages
     * reach no listener until setASREngineListener is called again.
     */
    override fun release() {

        asrSpeechEngine?.destroyEngine()
        asrSpeechEngine = null
        asrEngineListener = null
        reqId = ""
    }

    /**
     * Each word gets a fixed scale of 2.0; for example ["a","b"] gives
     * {"hotwords":[{"word":"a","scale":2.0},{"word":"b","scale":2.0}]}, and a null or empty list
     * gives an empty array.
     */
    private fun convertHotWords(): String {
        if (hotWords == null || hotWords!!.isEmpty()) {
            return "{\"hotwords\":[]}"
        }

        val hotwordsJson = hotWords!!.joinToString(separator = ",") { word ->
            "{\"word\":\"$word\",\"scale\":2.0}"
        }
        return "{\"hotwords\":[$hotwordsJson]}"
    }

    /**
     * Creates an engine only if none exists, sets options before initEngine, then registers the
     * listener and sends the hot word directive last; a nonzero or null initEngine result is only
     * logged, and the later steps still run.
     */
    private fun initASREngine(context: Context) {

        if (asrSpeechEngine == null) {
            asrSpeechEngine = SpeechEngineGenerator.getInstance()
            asrSpeechEngine?.createEngine()
        }

        asrConfigInitParams(context)

        val ret = asrSpeechEngine?.initEngine()
        if (ret == null || ret != 0) {
            AiLogUtils.e(TAG, "Init Engine Faile: $ret")
        }

        asrSpeechEngine?.setListener(object : SpeechEngine.SpeechListener {
            override fun onSpeechMessage(type: Int, data: ByteArray?, len: Int) {
                AiLogUtils.d(TAG, "onSpeechMessage: $data")
                // Decodes only the first len bytes, as UTF-8.
                val content = String(data!!, 0, len)
                when (type) {
                    1600 -> {
                        AiLogUtils.i(TAG, "Callback: 录音音量: data: $content")

                        asrEngineListener?.onVolumeLevel(content)
                    }

                    1001 -> {
                        AiLogUtils.i(TAG, "Callback: 引擎启动成功: data: $content")
                        reqId = content

                        asrEngineListener?.onEngineStart(content)
                    }

                    1002 -> {
                        AiLogUtils.i(TAG, "Callback: 引擎关闭: data: $content")

                        asrEngineListener?.onEngineStop(content)
                    }

                    1201 -> {
                        AiLogUtils.i(TAG, "Callback: ASR 当前请求的部分结果: data: $content")

                        val text = JsonParseUtils.extractTextFromVolcanoASR(content)
                        asrEngineListener?.onPartialResult(text)
                    }

                    1204 -> {
                        AiLogUtils.i(TAG, "Callback: ASR 当前请求最终结果: data: $content")
                        // The path joins the debug directory, also passed as asr_rec_path, with
                        // the id saved at message 1001.
                        if (reqId.isNotEmpty()) {
                            val file = "${FileUtils.getDebugPath(context)}/rec_${reqId}.wav"
                            AiLogUtils.i(TAG, "音频合成完成，文件路径: $file")
                            asrEngineListener?.onSynthesisCompleted(file)
                        }

                        val text = JsonParseUtils.extractTextFromVolcanoASR(content)
                        asrEngineListener?.onFinalResult(text)

                    }

                    2301 -> {
                        AiLogUtils.i(TAG, "Callback: 建连成功: data: $content")
                    }

                    1003 -> {
                        AiLogUtils.e(TAG, "Callback: 错误信息: data: $content")

                        asrEngineListener?.onEngineError(content)
                    }

                }
            }

        })

        // 热词配置
        asrSpeechEngine?.sendDirective(
            1610,
            convertHotWords()
        )
    }

    /**
     * Runs before initEngine, so every option here applies to the engine being initialized.
     */
    private fun asrConfigInitParams(context: Context) {
        asrSpeechEngine?.apply {

            setOptionString("engine_name", "asr")
            setOptionString("appid", VolcanoSpeechEngineConstants.APP_ID)
            setOptionString("token", VolcanoSpeechEngineConstants.APP_TOKEN)

			// uid
            setOptionString(
                "uid",
				uid?.takeIf {
                    it.isNotBlank()
                } ?: UUID.randomUUID().toString()
            )

            // asr config
            setOptionString("asr_address", VolcanoSpeechEngineConstants.ASR_ADDRESS)
            setOptionString("asr_uri", VolcanoSpeechEngineConstants.ASR_URI)
            setOptionString("resource_id", VolcanoSpeechEngineConstants.RESOURCE_ID)
            setOptionString("asr_cluster", VolcanoSpeechEngineConstants.CLUSTER)
            setOptionInt("protocol_type", 1)
            setOptionString("recorder_data_source_type", "Recorder")
            setOptionBoolean("enable_get_volume", true)

            // config
            setOptionInt("asr_conn_timeout", 12000)
            setOptionInt("asr_recv_timeout", 8000)
            setOptionInt("asr_max_retry_times", 0)
            setOptionInt("vad_max_speech_duration", -1)
            setOptionBoolean("asr_show_nlu_punctuation", true)
            setOptionBoolean("asr_enable_itn", true)
            // debug
            setOptionString("asr_rec_path", FileUtils.getDebugPath(context))
            setOptionString("asr_language", VolcanoSpeechEngineConstants.ASR_LANGUAGE);
        }
    }
}
