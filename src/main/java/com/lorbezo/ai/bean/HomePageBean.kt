package com.lorbezo.ai.bean

/**
 * 首页数据类
 * @param type 组织id
 * @param style 首页配音样式
 * @param bannerList 轮播图
 * @param scripts 文案信息
 */
data class HomePageBean(
    val type: String,
    val style: String,
    val bannerList: List<BannerBean>?,
    val scripts: List<ScriptBean>?
) {
    // 列表为 null 时仅与 null 相等
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as HomePageBean
        if (type != other.type) return false
        if (style != other.style) return false
        // A null list here matches only a null list in other.
        if (bannerList != other.bannerList) return false
        return scripts == other.scripts
    }

    override fun hashCode(): Int {
        var result = type.hashCode() * 31 + style.hashCode()
        // Null lists hash as 0, so with both null the result is (type*31+style)*961.
        result = result * 31 + (bannerList?.hashCode() ?: 0)
        result = result * 31 + (scripts?.hashCode() ?: 0)
        return result
    }
}
