/*
 * Collects app-wide constants in one object: agreement and license page addresses, string keys
 * under which settings, flags and user data are stored, and the response code that marks success.
 * The keys are plain strings, so the same key must be used for writing and reading a value, as
 * AccountUtil does with the login token.
 */
package com.lorbezo.ai.util

object Constants{
    const val USER_AGREEMENT_URL = "http://app-host.example/app/agreement_user.html"//用户协议地址
    const val USER_PRIVACY_POLICY_URL= "http://app-host.example/app/privacy-policy.html"//隐私协议地址
    const val VIP_USER_AGREEMENT_URL= "https://app-host.example/app/agreement_vip.html"//会员协议地址
    const val FONTS_LICENSE_URL= "https://app-host.example/app/fonts.html"//字体授权许可协议

    /**
     * Each key's string, not its constant name, is what gets stored, and the two can differ, as
     * with FIRST_COME; changing a string strands any value saved under the old one.
     */
    const val USER_INFO= "user_info"//用户信息
    /**
     * AccountUtil counts a user as logged in whenever any non-empty string is stored under this
     * key, so clearing or emptying it is enough for isLogin to report false.
     */
    const val USER_LOGIN_TOKEN = "user_login_token"//用户登录 token
    const val USER_REFRESH_TOKEN = "user_refresh_token"//用户刷新 token
    const val FIRST_COME = "first_in"//是否第一次进入APP
    const val EXPIRES_TIME = "expires_time"//过期时间
    const val SYS_CONFIG_INFO = "sys_config_info"//系统配置信息

    const val FIRST_ENTER_RECORD_FINISH = "first_enter_record_finish"//第一次进行录制完成


    const val REQUEST_KEY = "request_key"
    /**
     * WatermarkViewModel compares a successful response's code with this value; any other code,
     * such as 1, rolls the watermark choice back and shows the response message.
     */
    const val REQUCEST_SUCCESS_CODE = 0


    const val REQUEST_UPDATE = "request_update"


    const val USER_ID = "user_id"
    const val USER_INTEREST_PREFERENCE = "user_interest_preference"

    const val FIX_PREFER = "DO"
    const val STYLE_ID = "style_id"
    const val PERSON_CARD_INFO = "person_card_info"
    const val CUSTOMER_CATEGORY_NAME = "customer_category_name"

    const val REQUEST_KEY_PHOTO  = "request_key_photo"
    const val FILTER_POSITION  = "filter_position"
    const val FONT_SIZE  = "font_size"
    const val SUBTITLE_COLOR  = "subtitle_color"

    /**
     * 是否自动保存录制的视频
     */
    const val AUTO_SAVE_RECORDED_VIDEO = "auto_save_recorded_video"
    
    /**
     * 是否自动保存合成的视频
     */
    const val AUTO_SAVE_COMPOSED_VIDEO = "auto_save_composed_video"

    /**
     * 背景音乐是否启用
     */
    const val BACKGROUND_MUSIC_ENABLED = "background_music_enabled"

    /**
     * 背景音乐音量
     */
    const val BACKGROUND_MUSIC_VOLUME = "background_music_volume"

    /**
     * 语速（速率系数）
     */
    const val VOICE_SPEED = "voice_speed"
    /** 语速等级 */
    const val VOICE_SPEED_LEVEL = "voice_speed_level"

    /**
     * 降噪功能是否启用
     */
    const val NOISE_REDUCTION_ENABLED = "noise_reduction_enabled"
    
    /**
     * 数字形象页面视频示例弹窗是否已显示过
     */
    const val DIGITAL_VIDEO_SAMPLE_DIALOG_SHOWN = "digital_video_sample_dialog_shown"
    
    /**
     * 数字形象页面图片示例弹窗是否已显示过
     */
    const val DIGITAL_IMAGE_SAMPLE_DIALOG_SHOWN = "digital_image_sample_dialog_shown"

    /**
     * 数字形象页面 AI 水印设置引导弹窗是否已跳过
     */
    const val DIGITAL_WATERMARK_DIALOG_SKIPPED = "digital_watermark_dialog_skipped"

    /**
     * 数字形象页面本地 AI 水印类型
     */
    const val DIGITAL_WATERMARK_TYPE = "digital_watermark_type"

    /** 数字人页图片 Tab 上次的选择 */
    const val DIGITAL_LAST_SELECTED_PHOTO_TAB = "digital_last_selected_photo_tab"

    /** 数字形象页本地保存的数字人图片 ID */
    const val DIGITAL_SELECTED_IMAGE_ID = "digital_selected_image_id"

    /** 数字形象页本地保存的数字人视频 ID */
    const val DIGITAL_SELECTED_VIDEO_ID = "digital_selected_video_id"


    /**
     * 数字人视频：自动保存设置未落盘成功的标记
     */
    const val VIDEO_AUTO_SAVE_DIRTY = "video_auto_save_dirty"

    /**
     * 客户分类存本地失败时的锁定标记
     */
    const val AUTO_SAVE_CUSTOMER_CATEGORY_LOCKED = "auto_save_customer_category_locked"

    /** 封面换人效果开关 */
    const val COVER_PERSON_EFFECT_SWITCH_ENABLED = "cover_person_effect_switch_enabled"
    
    /** 用户不再显示「成本说明」弹窗（记住选择后不再弹出） */
    const val SHOW_COST_NOTICE = "cost_notice"

    /**
     * 用户是否已阅读并同意《用户服务协议》《隐私政策》《数字人形象声明与承诺》
     */
    const val USER_AGENT_AGREE = "userAgentAgree"

    /**
     * Debug and release workflow identifiers kept side by side; the constant names are spelled
     * WORKFOLOW, so code referring to them must use that spelling.
     */
    const val WORKFOLOW_ID_DEBUG = "WORKFLOW_ID_DEBUG_PLACEHOLDER"
    const val WORKFOLOW_ID_RELEASE = "WORKFLOW_ID_RELEASE_PLACEHOLDER"

}
