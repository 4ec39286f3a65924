/*
 * Holds one script record: text, images, task state, generated videos, popularity and review
 * status, with Java serialization support. Only id, categoryId, isAgent, inAgent, createTime,
 * logId, scriptStatus and scriptType have no defaults, so callers must supply them.
 */
package com.lorbezo.ai.bean

import java.io.Serializable

data class ScriptBean(
    val id: Int, // 脚本ID
    val categoryId: Int, // 分类ID
    val tags:List<String>? = emptyList(),
    val categories:List<String>? = emptyList(), // 分类
    val title: String? = null, // 标题
    val imgUrlContent: String? = null,
    val subTitle: String? = null,
    val showTitle: String? = null,
    var imgUrl: String? = null,
    var coverImg: String? = null,
    val content: String? = null,
    val isAgent: Boolean,
    var inAgent: Boolean ,
    val createTime: Long, // 创建时间
    var logId: Int?,
    val scriptStatus : Int?,
    val scriptType : String?, // 脚本类型
    val shootType : Int = 1, // 拍摄类型
    val taskId: String?="", // 任务id
    val taskStatus: String? = null, // 任务状态
    val scriptId: Int = 0, // 脚本id
    val videos: List<ScriptVideoBean>? = emptyList(),
    val displayImgUrl: String? = null,
    val hotLabel: String? = null, // 热度标签
    val likeCount: Int = 0, // 点赞数量/热度数字
    val digitalHumanSourceType: Int? = null, // 数字人来源类型
    val errorMessage: String? = null,
    val canRegenerate: Int = 0,
    val style: String? = null, // 风格
    val styleName: String? = null,// 风格名称
    /** 审核状态：0-待审核，1-审核通过，2-审核拒绝，3-不需要审核 */
    val auditStatus: Int? = null
) : Serializable {
    /**
     * Values that auditStatus can take; auditStatus itself is nullable, so null matches none of
     * them.
     */
    companion object {
        const val AUDIT_STATUS_PENDING = 0
        const val AUDIT_STATUS_APPROVED = 1
        const val AUDIT_STATUS_REJECTED = 2
        /** 不需要审核 */
        const val AUDIT_STATUS_NOT_REQUIRED = 3
    }
}
