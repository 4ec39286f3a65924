package com.lorbezo.ai.bean

import java.io.Serializable

/**
 * Only localUrl, userId and scriptId must be given; id defaults to 0 and shootStatus to 1. All
 * field types are serializable, so instances pass through Java serialization.
 */
data class LocalScriptBean(
    //主键
    var id : Long ?= 0,
    //文件本地地址
    val localUrl :String,
    //拍摄状态
    var shootStatus : Int ?= 1,
    //用户id
    val userId : String,
    //脚本id
    val scriptId : Int,
    //标题页路径
    var titlePagPath : String ?= "",
    //内容页路径
    var contentPagPath : String ?= "",
    //合成路径
    var effectPagPath : String ?= "",
    //合成时候文字数据
    var effectText : String?= "",
    //编辑时候的文字数据
    var contentText : String?= "",
    //编辑的切段数据
    var clipsText : String?= "",
    //标题页文字的Json
    var titleText : String?= "",
    //风格ID
    var styleId : Int = 0,
    //音乐名字
    var musicName : String ?= "",
    //字体颜色，数字
    var subtitleColor : Int?= null,
    //是否有封面
    var hasCover : Int = 0,
    //片头id
    var logId : Int = 0,
    //创建时间
    var createTime : Long = 0L
) : Serializable

{


}
