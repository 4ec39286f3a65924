/*
 * Plays a finished local video full-screen with ExoPlayer, with an optional PAG animation drawn
 * over it, and offers save-to-gallery and delete actions. The path and log id come from the
 * launching intent in initialize, which also builds the player and registers the surface callback.
 * Playback starts only once the SurfaceView's surface exists (surfaceCreated → playLocalVideo).
 * The player listener and the play/pause clicks keep the PAG overlay and the play button in step
 * with the player state. A delete confirmed in the dialog goes through the view model, and its
 * Success state removes the file and returns RESULT_OK.
 */
package com.lorbezo.ai.ui.record

import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.lorbezo.ai.R
import com.lorbezo.ai.base.BaseActivity
import com.lorbezo.ai.databinding.ActPlayerLayoutBinding
import com.lorbezo.ai.network.UiState
import com.lorbezo.ai.ui.dialog.MyProductDeleteDialog
import com.lorbezo.ai.util.LogUtil
import com.lorbezo.ai.util.MediaStoreHelper
import com.lorbezo.ai.util.ToastUtil
import java.io.File
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.libpag.PAGComposition

class PlayerActivity : BaseActivity<ActPlayerLayoutBinding>(ActPlayerLayoutBinding::inflate), SurfaceHolder.Callback {
    override fun shouldSecureScreenCapture(): Boolean {
        // The secure-screen flag follows the user's own screen-capture setting rather than being
        // always on.
        return isScreenCaptureDisabledByUser()
    }

    private var outputPath: String? = "/data/user/0/com.lorbezo.ai/files/edit/1218.mp4"
    private var player: ExoPlayer? = null
    private var surfaceView: SurfaceView? = null
    private var videoSurface: Surface? = null
    private var pagComponent: PAGComposition? = null

    val recordViewModel: RecordFinishViewModel by viewModels()
    /**
     * The value -1 means no log id was passed; setListeners then hides the delete button.
     */
    private var logId:Int = -1

    override fun initialize() {
        super.initialize()
        // The intent extra replaces the initial field value, so a missing "output" extra leaves
        // outputPath null.
        outputPath = intent.getStringExtra("output")
        logId = intent.getIntExtra("logId",-1)
        LogUtil.i(TAG, "outputPath--->${outputPath}")
        // On a null or empty path the activity finishes before the player is built, so every later
        // player?. call does nothing.
        if (outputPath.isNullOrEmpty()) {
            toast("未找到本地视频")
            finish()
            return
        }
        val renderersFactory = DefaultRenderersFactory(this).setEnableDecoderFallback(true)
        player = ExoPlayer.Builder(this, renderersFactory).build()
        player?.videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING
        // The composition comes from a value shared on RecordFinishViewModel's companion. When it
        // is null, the overlay is never configured and each pagView.play/stop call below is
        // skipped.
        pagComponent = RecordFinishViewModel.pagComposition
        surfaceView = binding.playerView
        // Playback is deferred until this callback reports a ready surface.
        surfaceView?.holder?.addCallback(this)
        if (pagComponent != null) {
            binding.pagView.apply {
                setScaleMode(2)
                setComposition(pagComponent)
                setRepeatCount(0)
            }
        }
        binding.bottomLl.setVisibility(View.VISIBLE)

        player?.addListener(object : Player.Listener {
            // 播放错误回调
            override fun onPlayerError(error: PlaybackException) {
                LogUtil.e("ExoPlayer", "播放错误: ${error.message}")
            }

            // 播放状态切换回调（播放/暂停/缓冲等）
            override fun onPlaybackStateChanged(state: Int) {
                LogUtil.d("ExoPlayer", "state---${state}")
                when (state) {
                    // Ready means frames can render, so the overlay starts with the video and the
                    // play button is hidden.
                    Player.STATE_READY -> {
                        if (pagComponent != null) {
                            binding.pagView.play()
                        }
                        binding.playCl.setVisibility(View.GONE)
                        LogUtil.d("ExoPlayer", "播放器准备就绪")
                    }

                    Player.STATE_BUFFERING -> LogUtil.d("ExoPlayer", "播放器缓冲中")
                    // On end the overlay stops and the play button reappears. Its click handler
                    // sees STATE_ENDED and replays the file from the start.
                    Player.STATE_ENDED -> {
                        if (pagComponent != null) {
                            binding.pagView.stop()
                        }
                        binding.playCl.setVisibility(View.VISIBLE)
                        LogUtil.d("ExoPlayer", "播放结束")
                    }
                    Player.STATE_IDLE -> {}
                }
            }
        })
        lifecycleScope.launch {
            // Only Success acts; Loading and Error leave the screen as it is.
            recordViewModel.removeFlow.collectLatest {
                when (it) {
                    is UiState.Loading -> {

                    }
                    is UiState.Success -> {
                        // This cannot hit a null path, because initialize already returned when
                        // the path was null. The "delete" extra tells the caller that the video
                        // was removed.
                        val file = File(outputPath!!)
                        if (file.exists()) file.delete()
                        toast("删除成功")
                        intent.putExtra("delete", true)
                        setIntent(intent)
                        setResult(RESULT_OK, intent)
                        finish()
                    }

                    is UiState.Error -> {

                    }

                    else -> {}
                }
            }
        }
    }

    // Surface创建完成，绑定到ExoPlayer
    override fun surfaceCreated(holder: SurfaceHolder) {
        videoSurface = holder.surface
        // The view model's composition is already bound to the pag view, and here the player is
        // attached to the surface.
        player?.setVideoSurface(videoSurface)

        // 延迟设置一次视频缩放模式
        Handler(Looper.getMainLooper()).postDelayed({
            player?.videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING
            LogUtil.d("PlayerActivity", "延迟设置视频缩放模式完成")
        }, 100)

        // surfaceCreated can fire again when the surface is recreated, and setMediaItem then
        // restarts playback from the beginning.
        playLocalVideo()
    }

    // Surface大小变化时
    override fun surfaceChanged(
        holder: SurfaceHolder,
        format: Int,
        width: Int,
        height: Int,
    ) {
        // Re-applying is skipped for zero-size surfaces; valid sizes re-apply the mode after 50
        // ms.
        if (width > 0 && height > 0) {
            Handler(Looper.getMainLooper()).postDelayed({
                player?.videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING
                LogUtil.d("PlayerActivity", "Surface尺寸变化后设置视频缩放模式: ${width}x${height}")
            }, 50)
        }
    }

    // Surface销毁，解绑ExoPlayer
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        videoSurface = null
        // The player is detached so it does not render into a destroyed surface.
        player?.clearVideoSurface()
    }

    // 播放本地视频文件
    private fun playLocalVideo() {
        val videoPath = outputPath ?: return

        val file = File(videoPath)
        // With no file, nothing is prepared and the player stays idle.
        if (!file.exists()) {
            LogUtil.e("ExoPlayer", "视频文件不存在: ${file.absolutePath}")
            return
        }

        // 创建媒体项
        val mediaItem = MediaItem.fromUri(Uri.fromFile(file))

        // 准备并播放
        player?.setMediaItem(mediaItem)
        player?.prepare()
        // Playback begins as soon as the player reaches STATE_READY, which also triggers the
        // listener above.
        player?.playWhenReady = true
    }

    companion object {
        private const val TAG = "PlayerActivity"
    }

    override fun onPause() {
        super.onPause()
        // 暂停播放
        player?.playWhenReady = false
    }

    override fun setListeners() {
        super.setListeners()
        binding.playCl.requestDisallowInterceptTouchEvent(false)
        binding.playCl.setOnClickListener {
            val position = player?.currentPosition
            // A position above zero with playback not ended resumes in place, e.g. paused at 3000
            // ms. A position of 0, or an ended video, reloads the file through playLocalVideo.
            if ((position!! > 0) && (player?.playbackState != Player.STATE_ENDED)) {
                player?.play()
                binding.playCl.setVisibility(View.GONE)
                if (pagComponent != null) {
                    binding.pagView.play()
                }
            } else {
                playLocalVideo()
            }
        }
        binding.ivBack.setOnClickListener {
            finish()
        }
        // A tap pauses only while playing, then shows the play button so the next tap resumes.
        binding.playerView.setOnClickListener {
            if (player?.isPlaying == true) {
                player?.pause()
                binding.playCl.setVisibility(View.VISIBLE)
                binding.pagView.pause()
            }
        }
        binding.saveAlbumBtn.setOnClickListener {
            // A null path shows a toast instead of saving.
            outputPath?.let {
                val videoFile = File(it)
                MediaStoreHelper.saveVideoToGallery(
                    this@PlayerActivity,
                    videoFile,
                    "video/mp4",
                )
            } ?: ToastUtil.showShortMessage(this@PlayerActivity, "视频路径不存在")

        }
        binding.goHomeBtn.setOnClickListener {
            finish()
        }
        binding.ivDelete.setOnClickListener {
            // Confirming starts deleteScript; the outcome arrives through removeFlow, collected in
            // initialize.
            MyProductDeleteDialog(this@PlayerActivity, getString(R.string.delete_notice), false, {
                lifecycleScope.launch {
                    recordViewModel.deleteScript(logId)
                }
            }).show()
        }
        binding.ivDelete.setVisibility(if (logId == -1) View.GONE else View.VISIBLE)
    }


    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first requested permission's result is checked; a grant saves the video again,
        // the same way as the save button.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            outputPath?.let {
                val videoFile = File(it)
                MediaStoreHelper.saveVideoToGallery(
                    this@PlayerActivity,
                    videoFile,
                    "video/mp4",
                )
            }
        } else {
            ToastUtil.showShortMessage(this@PlayerActivity, "存储权限被拒绝")
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        // 释放播放器资源
        player?.release()

    }


}
