/*
 * Wraps three MMKV stores behind one singleton: a default single-process store, an interprocess
 * store and an encrypted store. initialize must run before any other call, because every other
 * method reads one of the lateinit fields and throws UninitializedPropertyAccessException until it
 * is set. The put methods pick an encode overload by the value's runtime type and treat null as
 * removal. The encrypted store gets its key from SharedPreferences rather than from MMKV itself.
 * logout removes login keys from the default store and then notifies the upload and JS auth
 * managers.
 */
package com.lorbezo.ai.util

import android.content.Context
import android.util.Base64
import com.lorbezo.ai.jsbridge.JSAuthEventManager
import com.lorbezo.ai.util.upload.UploadTaskManager
import com.tencent.mmkv.MMKV
import java.security.SecureRandom

/**
 * MMKV 工具类
 *
 * 封装 MMKV 初始化和常用操作，统一管理键值存储。
 * 提供默认（单进程）、多进程和加密三个实例。
 */
object MMKVUtils {

    // 加密密钥的保存名：密钥每次安装随机生成，存于应用私有的 SharedPreferences
    private const val CRYPT_KEY_NAME = "mmkv_crypt_key"

    // 默认 MMKV 实例（单进程，非加密）
    private lateinit var defaultMMKV: MMKV

    // 多进程 MMKV 实例
    private lateinit var multiProcessMMKV: MMKV

    // 加密 MMKV 实例
    private lateinit var encryptedMMKV: MMKV

    /**
     * 初始化 MMKV，必须在使用前调用
     *
     * @param context 上下文
     */
    fun initialize(context: Context) {
        // 初始化 MMKV 并获取其根目录
        val rootDir = MMKV.initialize(context)
        println("MMKV root: $rootDir")

        // 1. 默认实例（单进程，非加密）
        defaultMMKV = MMKV.defaultMMKV()

        // 2. 多进程实例
        multiProcessMMKV = MMKV.mmkvWithID(
            "interprocessMMKV",
            MMKV.MULTI_PROCESS_MODE
        )

        // 3. 加密实例
        encryptedMMKV = MMKV.mmkvWithID(
            "encryptedMMKV",
            MMKV.SINGLE_PROCESS_MODE,
            cryptKey(context)
        )
    }

    /**
     * The key is made once per install, 12 random bytes as 16 Base64 characters (MMKV takes at most
     * 16 bytes), and is kept apart from the default store so that clearAll does not lose it.
     */
    private fun cryptKey(context: Context): String {
        val prefs = context.getSharedPreferences(CRYPT_KEY_NAME, Context.MODE_PRIVATE)
        // On every launch after the first, this returns the stored key, so the encrypted store
        // opens with the same key it was written with.
        prefs.getString(CRYPT_KEY_NAME, null)?.let { return it }
        val key = Base64.encodeToString(ByteArray(12).also { SecureRandom().nextBytes(it) }, Base64.NO_WRAP)
        // commit writes synchronously before the key is used. If the key were lost, the next
        // launch would make a new one, and the existing encrypted data could not be decoded.
        prefs.edit().putString(CRYPT_KEY_NAME, key).commit()
        return key
    }

    // ------------------- 默认实例操作 -------------------

    /**
     * 存入键值对（支持 String, Int, Long, Float, Double, Boolean, ByteArray）
     */
    fun put(key: String, value: Any?) {
        // The when checks cases in order, so null removes the key: put(k, null) acts like
        // remove(k). Any type outside the listed cases throws, for example a Short or a List.
        when (value) {
            null -> defaultMMKV.removeValueForKey(key)
            is String -> defaultMMKV.encode(key, value)
            is Int -> defaultMMKV.encode(key, value)
            is Long -> defaultMMKV.encode(key, value)
            is Float -> defaultMMKV.encode(key, value)
            is Double -> defaultMMKV.encode(key, value)
            is Boolean -> defaultMMKV.encode(key, value)
            is ByteArray -> defaultMMKV.encode(key, value)
            else -> throw IllegalArgumentException("Unsupported type: ${value::class.java.name}")
        }
    }

    /**
     * 获取 String 值，默认值为空字符串
     */
    fun getString(key: String, defaultValue: String = ""): String {
        // decodeString comes from Java and may still return null, so the elvis operator keeps the
        // non-null return type.
        return defaultMMKV.decodeString(key, defaultValue) ?: defaultValue
    }

    /**
     * 获取 Int 值，默认值为 0
     */
    fun getInt(key: String, defaultValue: Int = 0): Int {
        // When the key is absent, the caller's defaultValue comes back unchanged. getInt("x") on a
        // missing key gives 0.
        return defaultMMKV.decodeInt(key, defaultValue)
    }

    /**
     * 获取 Long 值，默认值为 0
     */
    fun getLong(key: String, defaultValue: Long = 0L): Long {
        return defaultMMKV.decodeLong(key, defaultValue)
    }

    /**
     * 获取 Float 值，默认值为 0f
     */
    fun getFloat(key: String, defaultValue: Float = 0f): Float {
        return defaultMMKV.decodeFloat(key, defaultValue)
    }

    /**
     * 获取 Double 值，默认值为 0.0
     */
    fun getDouble(key: String, defaultValue: Double = 0.0): Double {
        return defaultMMKV.decodeDouble(key, defaultValue)
    }

    /**
     * 获取 Boolean 值，默认值为 false
     */
    fun getBoolean(key: String, defaultValue: Boolean = false): Boolean {
        return defaultMMKV.decodeBool(key, defaultValue)
    }

    /**
     * 获取 ByteArray 值
     */
    fun getBytes(key: String): ByteArray? {
        // Unlike the other getters, this one takes no default and returns null when the key is
        // absent.
        return defaultMMKV.decodeBytes(key)
    }

    /**
     * 检查键是否存在
     */
    fun contains(key: String): Boolean {
        return defaultMMKV.containsKey(key)
    }

    /**
     * 删除指定键
     */
    fun remove(key: String) {
        defaultMMKV.removeValueForKey(key)
    }

    /**
     * 清空默认 MMKV 中的所有数据
     */
    fun clearAll() {
        // Only the default store is cleared. The interprocess and encrypted stores keep their
        // data, and so does the crypt key, which lives in SharedPreferences.
        defaultMMKV.clearAll()
    }

    /**
     * 退出登录：清除登录相关数据并通知账号变更
     */
    fun logout() {
        // The four keys are removed before the notifications below, so anything that reads them
        // during those calls already finds them gone.
        defaultMMKV.removeValueForKey("user_login_token")
        defaultMMKV.removeValueForKey("user_refresh_token")
        defaultMMKV.removeValueForKey("user_id")
        defaultMMKV.removeValueForKey("first_in")
        UploadTaskManager.onAccountChanged()
        // Only the JS notification is guarded, so a failure there does not escape logout. An
        // exception from onAccountChanged does propagate.
        try {
            JSAuthEventManager.notifyLogout()
        } catch (_: Throwable) {
        }
    }

    // ------------------- 多进程实例操作 -------------------

    /**
     * 多进程实例存入
     */
    fun putMultiProcess(key: String, value: Any?) {
        // The dispatch is the same as in put, including null meaning removal, but it targets the
        // interprocess store, which other processes can read.
        when (value) {
            null -> multiProcessMMKV.removeValueForKey(key)
            is String -> multiProcessMMKV.encode(key, value)
            is Int -> multiProcessMMKV.encode(key, value)
            is Long -> multiProcessMMKV.encode(key, value)
            is Float -> multiProcessMMKV.encode(key, value)
            is Double -> multiProcessMMKV.encode(key, value)
            is Boolean -> multiProcessMMKV.encode(key, value)
            is ByteArray -> multiProcessMMKV.encode(key, value)
            else -> throw IllegalArgumentException("Unsupported type: ${value::class.java.name}")
        }
    }

    /**
     * 多进程实例获取 String
     */
    fun getStringMultiProcess(key: String, defaultValue: String = ""): String {
        // String is the only getter for this store here, so other types written by putMultiProcess
        // cannot be read back through this object.
        return multiProcessMMKV.decodeString(key, defaultValue) ?: defaultValue
    }

    // ------------------- 加密实例操作 -------------------

    /**
     * 加密实例存入
     */
    fun putEncrypted(key: String, value: Any?) {
        // The dispatch again matches put. The values are encrypted with the key from cryptKey.
        when (value) {
            null -> encryptedMMKV.removeValueForKey(key)
            is String -> encryptedMMKV.encode(key, value)
            is Int -> encryptedMMKV.encode(key, value)
            is Long -> encryptedMMKV.encode(key, value)
            is Float -> encryptedMMKV.encode(key, value)
            is Double -> encryptedMMKV.encode(key, value)
            is Boolean -> encryptedMMKV.encode(key, value)
            is ByteArray -> encryptedMMKV.encode(key, value)
            else -> throw IllegalArgumentException("Unsupported type: ${value::class.java.name}")
        }
    }

    /**
     * 加密实例获取 String
     */
    fun getStringEncrypted(key: String, defaultValue: String = ""): String {
        // As with the interprocess store, only Strings can be read back from this store through
        // this object.
        return encryptedMMKV.decodeString(key, defaultValue) ?: defaultValue
    }

    // ------------------- 高级功能 -------------------

    /**
     * 获取所有键（仅默认实例）
     */
    fun allKeys(): Array<String>? {
        // This lists keys of the default store only and may be null.
        return defaultMMKV.allKeys()
    }

    /**
     * 获取总数据大小（字节）
     */
    fun totalSize(): Long {
        // This is the size of the default store's file, which can be larger than actualSize.
        return defaultMMKV.totalSize()
    }

    /**
     * 获取实际使用大小（字节）
     */
    fun actualSize(): Long {
        // This is the number of bytes the default store's data currently occupies.
        return defaultMMKV.actualSize()
    }
}
