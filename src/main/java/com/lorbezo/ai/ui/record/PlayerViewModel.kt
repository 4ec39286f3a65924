/*
 * Turns a video's title and subtitle list into one screen-sized PAG composition. The title becomes
 * an extra subtitle spanning the whole video and is put first. Title and subtitle templates are
 * picked at random for each call. Any subtitle without a template receives the chosen one before
 * PagUtil lays everything into the composition.
 */
package com.lorbezo.ai.ui.record

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import com.luck.picture.lib.utils.DensityUtil
import com.lorbezo.ai.bean.SubtitleInfo
import com.lorbezo.ai.util.LogUtil
import com.lorbezo.ai.util.VideoUtil
import com.lorbezo.ai.util.pag.PagUtil
import org.libpag.PAGComposition
import kotlin.random.Random

class PlayerViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * 处理字幕信息，构建PAG合成对象
     *
     * @param context 上下文，用于访问应用资源和解析设备像素密度
     * @param title 视频的标题，用于字幕中的显示
     * @param subtitleList 字幕信息的列表
     * @param outputPath 视频的输出路径，用于获取视频时长以同步字幕
     */
    fun dealSubtitle(
        context: Context,
        title: String,
        subtitleList: List<SubtitleInfo>,
        outputPath: String
    ): PAGComposition {

        // 创建一个PAG合成对象，它将根据字幕信息动态构建
        val pagComposition = PAGComposition.Make(
            DensityUtil.getRealScreenWidth(context),
            DensityUtil.getScreenHeight(context)
        )

        // 获取视频时长，用于字幕时长计算
        val videoDuration = VideoUtil.getVideoDuration(outputPath)!!
        // 创建并添加标题字幕
        val num = Random.nextInt(7)
        // num falls in 0..6. A value of 0 gives titles/title.pag and 3 gives titles/title3.pag, so
        // there are seven title templates.
        val titlePagName = "titles/title${if (num == 0) "" else "${num}"}.pag"
        val num1 = Random.nextInt(13)
        // num1 falls in 0..12, so one of thirteen subtitle templates is picked for each call and
        // shared by every subtitle that lacks its own.
        val subtitlePagName = "subtitles/subtitle${if (num1 == 0) "" else "${num1}"}.pag"
        val titleSubtitleInfo = PagUtil.toSubtitleInfo(title, title, videoDuration.toLong(),titlePagName)
        val mutableSubtitleList = subtitleList.toMutableList()
        LogUtil.i("PlayerViewModel","---->title--->${titleSubtitleInfo}")
        // toMutableList copies only the references. Adding the title leaves the caller's list
        // unchanged, but the pag_name assignment below changes the caller's SubtitleInfo objects.
        mutableSubtitleList.add(0, titleSubtitleInfo)

        // 为未指定PAG模板的字幕设置默认字幕模板
        mutableSubtitleList.forEach { subtitle ->
            if (subtitle.pag_name.isNullOrEmpty()){
                subtitle.pag_name=subtitlePagName
            }
        }
        PagUtil.buildPagComposition(context,mutableSubtitleList,pagComposition)

        // 返回构建好的PAG合成对象
        return pagComposition
    }
}
