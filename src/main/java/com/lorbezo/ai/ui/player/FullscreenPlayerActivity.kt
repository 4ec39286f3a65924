/*
 * Plays one video full-screen with the system bars hidden. On initialize, it reads the URL and
 * title from intent extras, uses built-in defaults when they are missing or blank, sets up the
 * player with a single source and starts playback. Later lifecycle callbacks pause and resume that
 * player, and onDestroy releases all players.
 */
package com.lorbezo.ai.ui.player

import android.content.res.Resources
import android.os.Looper
import android.view.View
import com.gyf.immersionbar.BarHide
import com.gyf.immersionbar.ImmersionBar
import com.lorbezo.ai.base.BaseActivity
import com.lorbezo.ai.databinding.ActivityFullscreenPlayerBinding
import com.lorbezo.ai.util.LogUtil
import com.shuyu.gsyvideoplayer.GSYVideoManager
import me.jessyan.autosize.AutoSizeCompat
import me.jessyan.autosize.internal.CancelAdapt

/**
 * 全屏视频播放页。
 */
class FullscreenPlayerActivity :
    BaseActivity<ActivityFullscreenPlayerBinding>(ActivityFullscreenPlayerBinding::inflate),
    CancelAdapt {

    companion object {
        const val EXTRA_VIDEO_URL = "extra_video_url"
        const val EXTRA_VIDEO_TITLE = "extra_video_title"

        private const val DEFAULT_VIDEO_URL = "https://test-streams.mux.dev/x36xhzz/x36xhzz.m3u8"
        private const val DEFAULT_VIDEO_TITLE = "测试视频"
    }

    /**
     * Screen-size adaptation is cancelled on each resource lookup from the main thread. Lookups
     * from other threads return the resources unadapted.
     */
    override fun getResources(): Resources {
        val resources = super.getResources()
        // 主线程下取消 AutoSize 适配
        if (Looper.myLooper() == Looper.getMainLooper()) {
            AutoSizeCompat.cancelAdapt(resources)
        }
        return resources
    }

    override fun initialize() {
        super.initialize()
        binding.initPlayer()
        binding.videoPlayer.play()
    }

    override fun initImmersionBar() {
        ImmersionBar.with(this, false)
            .hideBar(BarHide.FLAG_HIDE_BAR)
            .init()
    }

    private fun ActivityFullscreenPlayerBinding.initPlayer() {
        // A null or blank extra falls back to the default, so an extra of "  " still yields a
        // playable URL.
        val videoUrl = intent.getStringExtra(EXTRA_VIDEO_URL)?.takeIf { it.isNotBlank() }
            ?: DEFAULT_VIDEO_URL
        val videoTitle = intent.getStringExtra(EXTRA_VIDEO_TITLE)?.takeIf { it.isNotBlank() }
            ?: DEFAULT_VIDEO_TITLE
        // The list has one entry, so the player offers a single source option.
        val list = arrayListOf(
            SwitchVideoModel("普通", videoUrl)
        )
        videoPlayer.setUp(list, false, videoTitle)

        // 顶部标题与返回
        videoPlayer.titleTextView.visibility = View.VISIBLE
        videoPlayer.backButton.visibility = View.VISIBLE
        // 触摸控制
        videoPlayer.setIsTouchWiget(true)

        // 返回关闭页面
        videoPlayer.backButton.setOnClickListener {
            finish()
        }

        // 监听进度
        videoPlayer.setGSYVideoProgressListener { progress, secProgress, currentPosition, duration ->
            LogUtil.d("FullscreenPlayerActivity", "onProgress: $progress")
        }
    }

    override fun onPause() {
        super.onPause()
        // Playback pauses while the activity is in the background. onResume resumes the same
        // player.
        binding.videoPlayer.pause()
    }

    override fun onResume() {
        super.onResume()
        binding.videoPlayer.resume()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The callback is detached first. GSYVideoManager then releases every video it manages,
        // not only this one.
        binding.videoPlayer.setVideoAllCallBack(null)
        GSYVideoManager.releaseAllVideos()
    }
}
