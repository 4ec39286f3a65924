package com.lorbezo.ai.ui.cover

/**
 * description 封面配置数据类
 */
data class CoverConfig(
    val coverId: Int?,      //封面id
    val pagIndex: Int?,     //需要动态修改的PAG的索引
    val fieldName: String?, //自定义字段名称
    val defaultValue: String?, //需要动态替换的内容
    val coverType: String?,    //数据类型
    val stroke:Int? = null,//描边颜色
)
