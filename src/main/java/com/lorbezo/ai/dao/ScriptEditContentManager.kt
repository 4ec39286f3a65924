/*
 * Keeps per-script edit text in a local database through one shared DAO, with each call switched
 * onto the IO dispatcher so callers may suspend from the main thread. init must run once before
 * any other method, since they all read the same dao field.
 */
package com.lorbezo.ai.dao

import android.content.Context
import com.lorbezo.ai.bean.ScriptEditContentBean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 文案正文编辑内容管理器
 * 封装数据库操作，提供更简洁的API
 */
object ScriptEditContentManager {
    
    /**
     * Being lateinit, it makes any method called before init throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var dao: ScriptEditContentDao
    
    /**
     * 初始化管理器
     */
    fun init(context: Context) {
        val database = LocalScriptDatabase.getDatabase(context)
        dao = database.scriptEditContentDao()
    }
    
    /**
     * 保存或更新文案编辑内容
     * @param scriptId 文案ID
     * @param editContent 编辑内容
     */
    suspend fun saveEditContent(scriptId: Int, editContent: String) {
        withContext(Dispatchers.IO) {
            val bean = ScriptEditContentBean(scriptId, editContent)
            dao.insertOrUpdate(bean)
        }
    }
    
    /**
     * 获取文案编辑内容
     * @param scriptId 文案ID
     * @return 编辑内容，如果不存在则返回null
     */
    suspend fun getEditContent(scriptId: Int): String? {
        return withContext(Dispatchers.IO) {
            // A missing row gives null through the safe call, so callers cannot tell it apart from
            // no saved content.
            dao.getById(scriptId)?.editContent
        }
    }
    
    /**
     * 删除文案编辑内容
     * @param scriptId 文案ID
     */
    suspend fun deleteEditContent(scriptId: Int) {
        withContext(Dispatchers.IO) {
            dao.deleteById(scriptId)
        }
    }
    
    /**
     * 检查是否存在编辑内容
     * @param scriptId 文案ID
     * @return 是否存在
     */
    suspend fun hasEditContent(scriptId: Int): Boolean {
        return withContext(Dispatchers.IO) {
            // Fetches the whole row only to test whether it exists.
            dao.getById(scriptId) != null
        }
    }
    
    /**
     * 获取所有编辑内容
     */
    suspend fun getAllEditContent(): List<ScriptEditContentBean> {
        return withContext(Dispatchers.IO) {
            dao.getAll()
        }
    }
}
