package com.lorbezo.ai.bean

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

/**
 * Only localUrl, userId and scriptId must be given; id defaults to null and shootStatus to 1. All
 * field types are serializable, so instances pass through Java serialization.
 */
@Entity(tableName = "local_script")
data class LocalScriptBean(
    //主键
    @PrimaryKey(autoGenerate = true) var id : Long ?= null,
    //文件本地地址
    @ColumnInfo(name = "local_url") val localUrl :String,
    //拍摄状态
    @ColumnInfo(name = "shoot_status") var shootStatus : Int ?= 1,
    //用户id
    @ColumnInfo(name = "user_id") val userId : String,
    //脚本id
    @ColumnInfo(name = "script_id") val scriptId : Int,
    //标题页路径
    @ColumnInfo(name = "title_pag_path") var titlePagPath : String ?= "",
    //内容页路径
    @ColumnInfo(name = "content_pag_path") var contentPagPath : String ?= "",
    //合成路径
    @ColumnInfo(name = "effect_pag_path") var effectPagPath : String ?= "",
    //合成时候文字数据
    @ColumnInfo(name = "effect_text") var effectText : String?= "",
    //编辑时候的文字数据
    @ColumnInfo(name = "content_text") var contentText : String?= "",
    //编辑的切段数据
    @ColumnInfo(name = "clips_text") var clipsText : String?= "",
    //标题页文字的Json
    @ColumnInfo(name = "title_text") var titleText : String?= "",
    //风格ID
    @ColumnInfo(name = "style_id") var styleId : Int = 0,
    //音乐名字
    @ColumnInfo(name = "music_name") var musicName : String ?= "",
    //字体颜色，数字
    @ColumnInfo(name = "subtitle_color") var subtitleColor : Int?= null,
    //是否有封面
    @ColumnInfo(name = "has_cover") var hasCover : Int = 0,
    //片头id
    @ColumnInfo(name = "log_id") var logId : Int = 0,
    //创建时间
    @ColumnInfo(name = "create_time") var createTime : Long = 0L
) : Serializable

{


}
