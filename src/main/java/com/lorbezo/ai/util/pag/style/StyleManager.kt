/*
 * Builds a fixed catalogue of PAG template groups keyed by style id. It uses that catalogue to
 * mark subtitle lines with a template name, a styled flag and a contents list that fills the
 * template's text layers. Callers choose a style id, then call processTitleSubtitle for the title
 * line and processSubtitles for the body lines; both return the input object itself for id 0 or an
 * id with no group. processSubtitles walks the lines in order and picks an A or a B template for
 * each one, based on text length, date-like wording, the business-card time window and a cap on A
 * lines in a row. Each chosen template then goes through splitTextToContents, which cuts the text
 * into per-layer strings, while getBusinessCardPagName picks a card template from a personal card.
 */
package com.lorbezo.ai.util.pag.style

import com.lorbezo.ai.bean.PersonalCard
import com.lorbezo.ai.bean.SubtitleInfo

/**
 * 样式管理器
 * 负责管理所有样式配置、样式选择、字幕处理等逻辑
 */
class StyleManager {

    /**
     * These ids are the values stored as PagGroup.styleId and passed to every public method here.
     * There is no constant and no group for 22 or 37, so getStyleById returns null for those
     * values and the processing methods hand their input back unchanged.
     */
    companion object {
        /**
         * Id 0 is the value every public method treats as "no styling": it gets an empty card
         * name, and title and subtitles come back exactly as given.
         */
        const val STYLE_ID_DEFAULT = 0 // 随心选
        const val STYLE_ID_1 = 1 // 简约大气
        const val STYLE_ID_2 = 2 // 经典醒目
        const val STYLE_ID_3 = 3 // 时尚高级
        const val STYLE_ID_4 = 4 // 都市菁英
        const val STYLE_ID_5 = 5 // 简奢格调
        const val STYLE_ID_6 = 6 // 灵动创意
        const val STYLE_ID_7 = 7 // 轻靓视觉
        const val STYLE_ID_8 = 8 // 元气跃动
        const val STYLE_ID_9 = 9 // 清朗质感
        const val STYLE_ID_10 = 10 // 雅致品位
        const val STYLE_ID_11 = 11 // 潮流锋芒
        const val STYLE_ID_12 = 12 // 鸿运焕新
        const val STYLE_ID_13 = 13 // 高能表达
        const val STYLE_ID_14 = 14 // 撞色之美
        const val STYLE_ID_15 = 15 // 清新明亮
        const val STYLE_ID_16 = 16 // 温柔低调
        const val STYLE_ID_17 = 17 // 互补吸睛
        const val STYLE_ID_18 = 18 // 优雅理性
        const val STYLE_ID_19 = 19 // 蓝白清语
        const val STYLE_ID_20 = 20 // 黄蓝亮感
        const val STYLE_ID_21 = 21 // 柔粉墨韵
        const val STYLE_ID_23 = 23 // 黄白轻语
        const val STYLE_ID_24 = 24 // 薄荷简约
        const val STYLE_ID_25 = 25 // 蓝白智享
        const val STYLE_ID_26 = 26 // 亮黄爆款
        const val STYLE_ID_27 = 27 // 紫金潮酷
        const val STYLE_ID_28 = 28 // 豆沙雅致
        const val STYLE_ID_29 = 29 // 青绿明快
        const val STYLE_ID_30 = 30 // 蓝灰清正
        const val STYLE_ID_31 = 31 // 绿白柔净
        const val STYLE_ID_32 = 32 // 苔绿沉稳
        const val STYLE_ID_33 = 33 // 灰青简净
        const val STYLE_ID_34 = 34 // 明黄活力
        const val STYLE_ID_35 = 35 // 橙白利落
        const val STYLE_ID_36 = 36 // 橙黄跃动
        const val STYLE_ID_38 = 38 // 净蓝纯简
        const val STYLE_ID_39 = 39 // 粉橙悦动
        const val STYLE_ID_40 = 40 // 复古潮色
        const val STYLE_ID_41 = 41 // 潮酷紫调
        const val STYLE_ID_42 = 42 // 赤金焦点
        const val STYLE_ID_43 = 43 // 青韵雅线
        const val STYLE_ID_44 = 44 // 砖红复古

        // 日期识别：命中时跳过 A 组，改用 B 组
        private val dateLikeRegexes: List<Regex> = listOf(
            Regex("""\d{4}\s*年(\s*\d{1,2}\s*月(\s*\d{1,2}\s*日)?)?"""),
            Regex("""\d{1,2}\s*月(\s*\d{1,2}\s*日|初|中|末)?"""),
            Regex("""\b\d{4}[-/.]\d{1,2}([-/\.]\d{1,2})?\b"""),
            Regex("""\b\d{1,2}[-/.]\d{1,2}([-/\.]\d{2,4})?\b""")
        )
    }

    /**
     * Built once when the manager is constructed, in display order rather than id order. It holds
     * 43 groups, one per constant above, with the id-0 group last. getStyleById scans it from the
     * front, so ids must stay unique or the earlier entry would win.
     */
    val styleList: List<PagGroup> = initStyleList()

    /**
     * 获取样式数量
     */
    fun getStyleCount(): Int = styleList.size

    /**
     * 初始化样式列表
     * 最后一项为随心选（不带任何模板）
     */
    private fun initStyleList(): List<PagGroup> {
        // These are plain aliases for writing layerOrder lists. In splitByLayerOrder, the position
        // of a value in the list is the text segment number and the value itself is the contents
        // slot that receives that segment.
        val layer0 = 0
        val layer1 = 1
        val layer2 = 2
        val layer3 = 3
        // Each full entry passes the id, a display name, a cover model, one single model and three
        // model lists. For most ids the fifth argument holds the name that getBusinessCardPagName
        // hard-codes, for example Ani444 for STYLE_ID_14. Styles 2 and 12 each pass eight models
        // as the sixth argument, which matches the length-based index range 0 to 7 used for their
        // A templates. The same template name can appear in more than one group, such as Ani241
        // under styles 3 and 6 and Ani204 under styles 1 and 6.
        return listOf(
            PagGroup(
                STYLE_ID_14,
                "撞色之美",
                PagModel("style14_cover"),
                PagModel("Ani435"),
                listOf(PagModel("Ani444")),
                listOf(
                    PagModel("Ani442", listOf(layer0, layer1)),
                    PagModel("Ani440", listOf(layer1, layer0))
                ),
                listOf(
                    PagModel("Ani441"),
                    PagModel("Ani436"),
                    PagModel("Ani437")
                )
            ),
            PagGroup(
                STYLE_ID_38,
                "净蓝纯简",
                PagModel("style38_cover"),
                PagModel("Ani696"),
                listOf(PagModel("Ani697")),
                listOf(
                    PagModel("Ani701", listOf(layer0, layer1)),
                    PagModel("Ani703", listOf(layer0, layer1))
                ),
                listOf(
                    PagModel("Ani698"),
                    PagModel("Ani699"),
                    PagModel("Ani700")
                )
            ),
            PagGroup(
                STYLE_ID_39,
                "粉橙悦动",
                PagModel("style39_cover"),
                PagModel("Ani706"),
                listOf(PagModel("Ani707")),
                listOf(
                    PagModel("Ani711", listOf(layer0, layer1)),
                    PagModel("Ani713", listOf(layer0, layer1))
                ),
                listOf(
                    PagModel("Ani708"),
                    PagModel("Ani709"),
                    PagModel("Ani710")
                )
            ),
            PagGroup(
                STYLE_ID_40,
                "复古潮色",
                PagModel("style40_cover"),
                PagModel("Ani715"),
                listOf(PagModel("Ani716")),
                listOf(
                    PagModel("Ani719", listOf(layer1, layer0)),
                    PagModel("Ani720", listOf(layer1, layer0))
                ),
                listOf(
                    PagModel("Ani717"),
                    PagModel("Ani718")
                )
            ),
            PagGroup(
                STYLE_ID_41,
                "潮酷紫调",
                PagModel("style41_cover"),
                PagModel("Ani723"),
                listOf(PagModel("Ani724")),
                listOf(
                    PagModel("Ani727", listOf(layer0, layer1)),
                    PagModel("Ani728", listOf(layer0, layer1))
                ),
                listOf(
                    PagModel("Ani725")
                )
            ),
            PagGroup(
                STYLE_ID_42,
                "赤金焦点",
                PagModel("style42_cover"),
                PagModel("Ani729"),
                listOf(PagModel("Ani730")),
                listOf(
                    PagModel("Ani732", listOf(layer0, layer1)),
                    PagModel("Ani733", listOf(layer0, layer1))
                ),
                listOf(
                    PagModel("Ani731")
                )
            ),
            PagGroup(
                STYLE_ID_43,
                "青韵雅线",
                PagModel("style43_cover"),
                PagModel("Ani738"),
                listOf(PagModel("Ani739")),
                listOf(
                    PagModel("Ani742", listOf(layer0, layer1)),
                    PagModel("Ani743", listOf(layer0, layer1))
                ),
                listOf(
                    PagModel("Ani740"),
                    PagModel("Ani741")
                )
            ),
            PagGroup(
                STYLE_ID_31,
                "绿白柔净",
                PagModel("style31_cover"),
                PagModel("Ani631"),
                listOf(PagModel("Ani632")),
                listOf(
                    PagModel("Ani636", listOf(layer0, layer1)),
                    PagModel("Ani638", listOf(layer0, layer1))
                ),
                listOf(
                    PagModel("Ani633"),
                    PagModel("Ani634"),
                    PagModel("Ani635"),
                    PagModel("Ani637")
                )
            ),
            PagGroup(
                STYLE_ID_32,
                "苔绿沉稳",
                PagModel("style32_cover"),
                PagModel("Ani641"),
                listOf(PagModel("Ani642")),
                listOf(
                    PagModel("Ani646", listOf(layer0, layer1)),
                    PagModel("Ani648", listOf(layer0, layer1))
                ),
                listOf(
                    PagModel("Ani643"),
                    PagModel("Ani644"),
                    PagModel("Ani645")
                )
            ),
            PagGroup(
                STYLE_ID_33,
                "灰青简净",
                PagModel("style33_cover"),
                PagModel("Ani649"),
                listOf(PagModel("Ani650")),
                listOf(
                    PagModel("Ani654", listOf(layer0, layer1)),
                    PagModel("Ani656", listOf(layer0, layer1))
                ),
                listOf(
                    PagModel("Ani651"),
                    PagModel("Ani652"),
                    PagModel("Ani653")
                )
            ),
            PagGroup(
                STYLE_ID_34,
                "明黄活力",
                PagModel("style34_cover"),
                PagModel("Ani659"),
                listOf(PagModel("Ani660")),
                listOf(
                    PagModel("Ani664", listOf(layer0, layer1)),
                    PagModel("Ani665", listOf(layer0, layer1)),
                    PagModel("Ani666", listOf(layer0, layer1)),
                    PagModel("Ani667", listOf(layer0, layer1))
                ),
                listOf(
                    PagModel("Ani661"),
                    PagModel("Ani662"),
                    PagModel("Ani663")
                )
            ),
            PagGroup(
                STYLE_ID_35,
                "橙白利落",
                PagModel("style35_cover"),
                PagModel("Ani668"),
                listOf(PagModel("Ani669")),
                listOf(
                    PagModel("Ani673", listOf(layer0, layer1)),
                    PagModel("Ani675", listOf(layer0, layer1))
                ),
                listOf(
                    PagModel("Ani670"),
                    PagModel("Ani671"),
                    PagModel("Ani672"),
                    PagModel("Ani674")
                )
            ),
            PagGroup(
                STYLE_ID_36,
                "橙黄跃动",
                PagModel("style36_cover"),
                PagModel("Ani678"),
                listOf(PagModel("Ani679")),
                listOf(
                    PagModel("Ani684", listOf(layer0, layer1)),
                    PagModel("Ani686", listOf(layer0, layer1))
                ),
                listOf(
                    PagModel("Ani680"),
                    PagModel("Ani681")
                )
            ),
            PagGroup(
                STYLE_ID_27,
                "紫金潮酷",
                PagModel("style27_cover"),
                PagModel("Ani598"),
                listOf(PagModel("Ani599")),
                listOf(
                    PagModel("Ani602", listOf(layer0, layer1)),
                    PagModel("Ani603", listOf(layer0, layer1))
                ),
                listOf(
                    PagModel("Ani600"),
                    PagModel("Ani601")
                )
            ),
            PagGroup(
                STYLE_ID_28,
                "豆沙雅致",
                PagModel("style28_cover"),
                PagModel("Ani605"),
                listOf(PagModel("Ani606")),
                listOf(
                    PagModel("Ani610", listOf(layer0, layer1))
                ),
                listOf(
                    PagModel("Ani607"),
                    PagModel("Ani608"),
                    PagModel("Ani609")
                )
            ),
            PagGroup(
                STYLE_ID_29,
                "青绿明快",
                PagModel("style29_cover"),
                PagModel("Ani614"),
                listOf(PagModel("Ani615")),
                listOf(
                    PagModel("Ani619", listOf(layer0, layer1)),
                    PagModel("Ani620", listOf(layer0, layer1))
                ),
                listOf(
                    PagModel("Ani616"),
                    PagModel("Ani617")
                )
            ),
            PagGroup(
                STYLE_ID_30,
                "蓝灰清正",
                PagModel("style30_cover"),
                PagModel("Ani622"),
                listOf(PagModel("Ani623")),
                listOf(
                    PagModel("Ani626", listOf(layer0, layer1)),
                    PagModel("Ani628", listOf(layer0, layer1)),
                    PagModel("Ani630", listOf(layer0, layer1))
                ),
                listOf(
                    PagModel("Ani624"),
                    PagModel("Ani625")
                )
            ),
            PagGroup(
                STYLE_ID_19,
                "蓝白清语",
                PagModel("style19_cover"),
                PagModel("Ani521"),
                listOf(PagModel("Ani522")),
                listOf(
                    PagModel("Ani527", listOf(layer0, layer1)),
                    PagModel("Ani528", listOf(layer0, layer1))
                ),
                listOf(
                    PagModel("Ani523"),
                    PagModel("Ani524"),
                    PagModel("Ani525"),
                    PagModel("Ani526")
                )
            ),
            PagGroup(
                STYLE_ID_23,
                "黄白轻语",
                PagModel("style23_cover"),
                PagModel("Ani559"),
                listOf(PagModel("Ani560")),
                listOf(
                    PagModel("Ani564", listOf(layer0, layer1)),
                    PagModel("Ani565", listOf(layer0, layer1)),
                    PagModel("Ani566", listOf(layer0, layer1))
                ),
                listOf(
                    PagModel("Ani561"),
                    PagModel("Ani562"),
                    PagModel("Ani563")
                )
            ),
            PagGroup(
                STYLE_ID_25,
                "蓝白智享",
                PagModel("style25_cover"),
                PagModel("Ani575"),
                listOf(
                    PagModel("Ani576"),
                    PagModel("Ani577"),
                    PagModel("Ani578"),
                    PagModel("Ani579"),
                    PagModel("Ani580")
                ),
                listOf(
                    PagModel("Ani584", listOf(layer0, layer1)),
                    PagModel("Ani585", listOf(layer0, layer1))
                ),
                listOf(
                    PagModel("Ani581"),
                    PagModel("Ani582")
                )
            ),
            PagGroup(
                STYLE_ID_26,
                "亮黄爆款",
                PagModel("style26_cover"),
                PagModel("Ani588"),
                listOf(PagModel("Ani589")),
                listOf(
                    PagModel("Ani594", listOf(layer0, layer1)),
                    PagModel("Ani595", listOf(layer0, layer1)),
                    PagModel("Ani596", listOf(layer0, layer1))
                ),
                listOf(
                    PagModel("Ani590"),
                    PagModel("Ani591")
                )
            ),
            PagGroup(
                STYLE_ID_20,
                "黄蓝亮感",
                PagModel("style20_cover"),
                PagModel("Ani531"),
                listOf(PagModel("Ani532")),
                listOf(
                    PagModel("Ani535", listOf(layer0, layer1)),
                    PagModel("Ani536", listOf(layer0, layer1)),
                    PagModel("Ani537", listOf(layer0, layer1)),
                    PagModel("Ani538", listOf(layer0, layer1))
                ),
                listOf(
                    PagModel("Ani533"),
                    PagModel("Ani534")
                )
            ),
            PagGroup(
                STYLE_ID_21,
                "柔粉墨韵",
                PagModel("style21_cover"),
                PagModel("Ani541"),
                listOf(PagModel("Ani542")),
                listOf(
                    PagModel("Ani546", listOf(layer1, layer0)),
                    PagModel("Ani547", listOf(layer0, layer1))
                ),
                listOf(
                    PagModel("Ani543"),
                    PagModel("Ani545")
                )
            ),
            PagGroup(
                STYLE_ID_13,
                "高能表达",
                PagModel("style13_cover"),
                PagModel("Ani424"),
                listOf(PagModel("Ani434")),
                listOf(
                    PagModel("Ani429", listOf(layer1, layer0)),
                    PagModel("Ani430", listOf(layer0, layer1, layer2)),
                    PagModel("Ani433", listOf(layer0, layer1))
                ),
                listOf(
                    PagModel("Ani431"),
                    PagModel("Ani427"),
                    PagModel("Ani428"),
                    PagModel("Ani426")
                )
            ),
            PagGroup(
                STYLE_ID_17,
                "互补吸睛",
                PagModel("style17_cover"),
                PagModel("Ani482"),
                listOf(PagModel("Ani498")),
                listOf(
                    PagModel("Ani487", listOf(layer0, layer1)),
                    PagModel("Ani488", listOf(layer1, layer0)),
                    PagModel("Ani489", listOf(layer0, layer1)),
                    PagModel("Ani491", listOf(layer0, layer1)),
                    PagModel("Ani492", listOf(layer0, layer1)),
                    PagModel("Ani493", listOf(layer0, layer1)),
                    PagModel("Ani494", listOf(layer0, layer1)),
                    PagModel("Ani495", listOf(layer0, layer1)),
                    PagModel("Ani496", listOf(layer0, layer1))
                ),
                listOf(
                    PagModel("Ani497"),
                    PagModel("Ani483"),
                    PagModel("Ani484"),
                    PagModel("Ani485"),
                    PagModel("Ani486")
                )
            ),
            PagGroup(
                STYLE_ID_18,
                "优雅理性",
                PagModel("style18_cover"),
                PagModel("Ani499"),
                listOf(PagModel("Ani511")),
                listOf(
                    PagModel("Ani506", listOf(layer1, layer0)),
                    PagModel("Ani508", listOf(layer1, layer0)),
                    PagModel("Ani507", listOf(layer0, layer1))
                ),
                listOf(
                    PagModel("Ani510"),
                    PagModel("Ani500"),
                    PagModel("Ani501"),
                    PagModel("Ani503"),
                    PagModel("Ani504")
                )
            ),
            PagGroup(
                STYLE_ID_16,
                "温柔低调",
                PagModel("style16_cover"),
                PagModel("Ani461"),
                listOf(PagModel("Ani477")),
                listOf(
                    PagModel("Ani468", listOf(layer1, layer0)),
                    PagModel("Ani469", listOf(layer0, layer1)),
                    PagModel("Ani471", listOf(layer0, layer1)),
                    PagModel("Ani472", listOf(layer0, layer1)),
                    PagModel("Ani473", listOf(layer0, layer1)),
                    PagModel("Ani474", listOf(layer0, layer1)),
                    PagModel("Ani475", listOf(layer0, layer1))
                ),
                listOf(
                    PagModel("Ani476"),
                    PagModel("Ani467"),
                    PagModel("Ani462"),
                    PagModel("Ani463"),
                    PagModel("Ani464"),
                    PagModel("Ani465"),
                    PagModel("Ani466")
                )
            ),
            PagGroup(
                STYLE_ID_15,
                "清新明亮",
                PagModel("style15_cover"),
                PagModel("Ani445"),
                listOf(PagModel("Ani456")),
                listOf(
                    PagModel("Ani449", listOf(layer0, layer1)),
                    PagModel("Ani450", listOf(layer0, layer1)),
                    PagModel("Ani451", listOf(layer0, layer1)),
                    PagModel("Ani452", listOf(layer0, layer1))
                ),
                listOf(
                    PagModel("Ani455"),
                    PagModel("Ani454"),
                    PagModel("Ani446"),
                    PagModel("Ani447"),
                    PagModel("Ani448")
                )
            ),
            PagGroup(
                STYLE_ID_11,
                "潮流锋芒",
                PagModel("style11_cover"),
                PagModel("Ani379"),
                listOf(
                    PagModel("Ani414"),
                    PagModel("Ani415"),
                    PagModel("Ani416"),
                    PagModel("Ani417"),
                    PagModel("Ani390")
                ),
                listOf(
                    PagModel("Ani385"),
                    PagModel("Ani387"),
                    PagModel("Ani386")
                ),
                listOf(
                    PagModel("Ani389"),
                    PagModel("Ani384"),
                    PagModel("Ani380"),
                    PagModel("Ani381"),
                    PagModel("Ani382"),
                    PagModel("Ani383")
                )
            ),
            PagGroup(
                STYLE_ID_10,
                "雅致品位",
                PagModel("style10_cover"),
                PagModel("Ani368"),
                listOf(
                    PagModel("Ani378")
                ),
                listOf(
                    PagModel("Ani374", listOf(layer1, layer0)),
                    PagModel("Ani375", listOf(layer1, layer0)),
                    PagModel("Ani420", listOf(layer0, layer1)),
                    PagModel("Ani423", listOf(layer0, layer1)),
                    PagModel("Ani376", listOf(layer1, layer0)),
                    PagModel("Ani377", listOf(layer1, layer0))
                ),
                listOf(
                    PagModel("Ani371"),
                    PagModel("Ani369"),
                    PagModel("Ani370"),
                    PagModel("Ani409"),
                    PagModel("Ani421"),
                    PagModel("Ani422")
                )
            ),
            PagGroup(
                STYLE_ID_1,
                "简约大气",
                PagModel("style1_cover"),
                PagModel("Ani197", listOf(layer0, layer1)),
                listOf(
                    PagModel("Ani256"),
                    PagModel("Ani257"),
                    PagModel("Ani258"),
                    PagModel("Ani259"),
                    PagModel("Ani260")
                ),
                listOf(
                    PagModel("Ani198", listOf(layer1, layer0)),
                    PagModel("Ani199", listOf(layer1, layer0)),
                    PagModel("Ani200", listOf(layer1, layer0, layer2)),
                    PagModel("Ani201", listOf(layer1, layer0, layer2))
                ),
                listOf(
                    PagModel("Ani207", listOf(layer0)),
                    PagModel("Ani206", listOf(layer0)),
                    PagModel("Ani204", listOf(layer0)),
                    PagModel("Ani205", listOf(layer0)),
                    PagModel("Ani202", listOf(layer1, layer0)),
                    PagModel("Ani203", listOf(layer1, layer0))
                )
            ),
            PagGroup(
                STYLE_ID_7,
                "轻靓视觉",
                PagModel("style7_cover"),
                PagModel("Ani296"),
                listOf(
                    PagModel("Ani304"),
                    PagModel("Ani305"),
                    PagModel("Ani306"),
                    PagModel("Ani307"),
                    PagModel("Ani308")
                ),
                listOf(
                    PagModel("Ani301", listOf(layer0, layer1)),
                    PagModel("Ani302", listOf(layer0, layer1))
                ),
                listOf(
                    PagModel("Ani303"),
                    PagModel("Ani297"),
                    PagModel("Ani298"),
                    PagModel("Ani299"),
                    PagModel("Ani300")
                )
            ),
            PagGroup(
                STYLE_ID_9,
                "清朗质感",
                PagModel("style9_cover"),
                PagModel("Ani357"),
                listOf(
                    PagModel("Ani367")
                ),
                listOf(
                    PagModel("Ani360", listOf(layer0, layer1)),
                    PagModel("Ani365", listOf(layer0, layer1)),
                    PagModel("Ani366", listOf(layer0, layer1)),
                    PagModel("Ani408", listOf(layer0, layer1))
                ),
                listOf(
                    PagModel("Ani364"),
                    PagModel("Ani361"),
                    PagModel("Ani362"),
                    PagModel("Ani363"),
                    PagModel("Ani358"),
                    PagModel("Ani359")
                )
            ),
            PagGroup(
                STYLE_ID_8,
                "元气跃动",
                PagModel("style8_cover"),
                PagModel("Ani309"),
                listOf(
                    PagModel("Ani322")
                ),
                listOf(
                    PagModel("Ani310", listOf(layer0, layer1)),
                    PagModel("Ani316", listOf(layer0, layer1)),
                    PagModel("Ani317", listOf(layer0, layer1)),
                    PagModel("Ani318", listOf(layer0, layer1)),
                    PagModel("Ani319", listOf(layer0, layer1))
                ),
                listOf(
                    PagModel("Ani326"),
                    PagModel("Ani312"),
                    PagModel("Ani313"),
                    PagModel("Ani314"),
                    PagModel("Ani315")
                )
            ),
            PagGroup(
                STYLE_ID_6,
                "灵动创意",
                PagModel("style6_cover"),
                PagModel("Ani288"),
                listOf(
                    PagModel("Ani295")
                ),
                listOf(
                    PagModel("Ani290", listOf(layer0, layer1)),
                    PagModel("Ani291", listOf(layer0, layer1)),
                    PagModel("Ani292", listOf(layer0, layer1)),
                    PagModel("Ani293", listOf(layer0, layer1))
                ),
                listOf(
                    PagModel("Ani325"),
                    PagModel("Ani204"),
                    PagModel("Ani226"),
                    PagModel("Ani241")
                )
            ),
            PagGroup(
                STYLE_ID_3,
                "时尚高级",
                PagModel("style3_cover"),
                PagModel("Ani222", listOf(layer0, layer1)),
                listOf(
                    PagModel("Ani242")
                ),
                listOf(
                    PagModel("Ani227", listOf(layer0, layer1, layer2)),
                    PagModel("Ani228", listOf(layer1, layer0)),
                    PagModel("Ani229", listOf(layer0, layer1)),
                    PagModel("Ani231", listOf(layer0, layer1)),
                    PagModel("Ani232", listOf(layer0, layer1, layer2)),
                    PagModel("Ani233", listOf(layer0, layer1, layer2)),
                    PagModel("Ani234", listOf(layer0, layer1, layer2)),
                    PagModel("Ani235", listOf(layer0, layer1, layer2, layer3)),
                    PagModel("Ani236", listOf(layer0, layer1, layer2, layer3)),
                    PagModel("Ani237", listOf(layer0, layer1)),
                    PagModel("Ani238", listOf(layer3, layer2, layer1, layer0)),
                    PagModel("Ani239", listOf(layer0, layer1)),
                    PagModel("Ani240", listOf(layer0, layer1))
                ),
                listOf(
                    PagModel("Ani241", listOf(layer0, layer1)),
                    PagModel("Ani223", listOf(layer1, layer0)),
                    PagModel("Ani224", listOf(layer1, layer0)),
                    PagModel("Ani225", listOf(layer0)),
                    PagModel("Ani226", listOf(layer1, layer0))
                )
            ),
            PagGroup(
                STYLE_ID_5,
                "简奢格调",
                PagModel("style5_cover"),
                PagModel("Ani281"),
                listOf(
                    PagModel("Ani278")
                ),
                listOf(
                    PagModel("Ani282", listOf(layer1, layer0)),
                    PagModel("Ani283", listOf(layer1, layer0)),
                    PagModel("Ani334", listOf(layer1, layer0)),
                    PagModel("Ani335", listOf(layer1, layer0))
                ),
                listOf(
                    PagModel("Ani286"),
                    PagModel("Ani331"),
                    PagModel("Ani330"),
                    PagModel("Ani332"),
                    PagModel("Ani333"),
                    PagModel("Ani284"),
                    PagModel("Ani285")
                )
            ),
            PagGroup(
                STYLE_ID_4,
                "都市菁英",
                PagModel("style4_cover"),
                PagModel("Ani243", listOf(layer0, layer1)),
                listOf(
                    PagModel("Ani266"),
                    PagModel("Ani267"),
                    PagModel("Ani268"),
                    PagModel("Ani269"),
                    PagModel("Ani270")
                ),
                listOf(
                    PagModel("Ani246", listOf(layer0, layer1)),
                    PagModel("Ani247", listOf(layer1, layer0)),
                    PagModel("Ani248", listOf(layer1, layer0)),
                    PagModel("Ani251", listOf(layer1, layer0)),
                    PagModel("Ani252", listOf(layer0, layer1)),
                    PagModel("Ani253", listOf(layer0, layer1)),
                    PagModel("Ani254", listOf(layer1, layer2, layer0))
                ),
                listOf(
                    PagModel("Ani245", listOf(layer0)),
                    PagModel("Ani244", listOf(layer0)),
                    PagModel("Ani249", listOf(layer1, layer0)),
                    PagModel("Ani250", listOf(layer1, layer0))
                )
            ),
            PagGroup(
                STYLE_ID_2,
                "经典醒目",
                PagModel("style2_cover"),
                PagModel("Ani209", listOf(layer0, layer1)),
                listOf(
                    PagModel("Ani261"),
                    PagModel("Ani262"),
                    PagModel("Ani263"),
                    PagModel("Ani264"),
                    PagModel("Ani265")
                ),
                listOf(
                    PagModel("Ani273", listOf(layer0, layer1)),
                    PagModel("Ani274", listOf(layer0, layer1)),
                    PagModel("Ani275", listOf(layer0, layer1)),
                    PagModel("Ani276", listOf(layer0, layer1)),
                    PagModel("Ani277", listOf(layer0, layer1)),
                    PagModel("Ani278", listOf(layer0, layer1)),
                    PagModel("Ani279", listOf(layer0, layer1)),
                    PagModel("Ani280", listOf(layer0, layer1))
                ),
                listOf(
                    PagModel("Ani220", listOf(layer0)),
                    PagModel("Ani219", listOf(layer0)),
                    PagModel("Ani218", listOf(layer1, layer0))
                )
            ),
            PagGroup(
                STYLE_ID_24,
                "薄荷简约",
                PagModel("style24_cover"),
                PagModel("Ani567"),
                listOf(PagModel("Ani568")),
                listOf(
                    PagModel("Ani571", listOf(layer0, layer1)),
                    PagModel("Ani572", listOf(layer0, layer1))
                ),
                listOf(PagModel("Ani569"))
            ),
            PagGroup(
                STYLE_ID_44,
                "砖红复古",
                PagModel("style44_cover"),
                PagModel("Ani780"),
                listOf(PagModel("Ani781")),
                listOf(
                    PagModel("Ani787", listOf(layer0, layer1))
                ),
                listOf(
                    PagModel("Ani782"),
                    PagModel("Ani783"),
                    PagModel("Ani784")
                )
            ),
            PagGroup(
                STYLE_ID_12,
                "鸿运焕新",
                PagModel("style12_cover"),
                PagModel("Ani391"),
                listOf(
                    PagModel("Ani406")
                ),
                listOf(
                    PagModel("Ani396"),
                    PagModel("Ani397"),
                    PagModel("Ani398"),
                    PagModel("Ani399"),
                    PagModel("Ani400"),
                    PagModel("Ani401"),
                    PagModel("Ani402"),
                    PagModel("Ani403")
                ),
                listOf(
                    PagModel("Ani404"),
                    PagModel("Ani405"),
                    PagModel("Ani392"),
                    PagModel("Ani393"),
                    PagModel("Ani382"),
                    PagModel("Ani383")
                )
            ),
            PagGroup(STYLE_ID_DEFAULT, "随心选"),
        )
    }

    /**
     * 根据样式ID获取样式组
     */
    fun getStyleById(styleId: Int): PagGroup? {
        // Returns the first group whose id matches, or null when no group has the id (22, 37 or
        // any other unknown value). Every caller in this class treats null as "no template" or
        // "leave the input as it is".
        return styleList.find { it.styleId == styleId }
    }

    /**
     * 获取名片PAG名称
     * 多数样式直接返回固定的 pagName，其余样式按 PagGroup.businessCardPag 选择
     */
    fun getBusinessCardPagName(personalCard: PersonalCard?, styleId: Int): String? {
        // A null card gives an empty string rather than null, while the checks further down return
        // null. The two results are not interchangeable here, so keep them apart when changing
        // this method.
        if (personalCard == null) return ""
        // 随心选：不显示名片
        if (styleId == STYLE_ID_DEFAULT) return ""
        // For every id listed in this block the card template is fixed. It is returned before the
        // card's name, position or honors are read, so even a card with blank fields gets a
        // template. Ids 1, 2, 4, 7, 11 and 25 are not listed and fall through to the honor-based
        // choice below.
        when (styleId) {
            STYLE_ID_3 -> return "Ani242"
            STYLE_ID_5 -> return "Ani287"
            STYLE_ID_6 -> return "Ani295"
            STYLE_ID_8 -> return "Ani322"
            STYLE_ID_9 -> return "Ani367"
            STYLE_ID_10 -> return "Ani378"
            STYLE_ID_12 -> return "Ani406"
            STYLE_ID_13 -> return "Ani434"
            STYLE_ID_14 -> return "Ani444"
            STYLE_ID_15 -> return "Ani456"
            STYLE_ID_16 -> return "Ani477"
            STYLE_ID_17 -> return "Ani498"
            STYLE_ID_18 -> return "Ani511"
            STYLE_ID_19 -> return "Ani522"
            STYLE_ID_20 -> return "Ani532"
            STYLE_ID_21 -> return "Ani542"
            STYLE_ID_23 -> return "Ani560"
            STYLE_ID_24 -> return "Ani568"
            STYLE_ID_26 -> return "Ani589"
            STYLE_ID_27 -> return "Ani599"
            STYLE_ID_28 -> return "Ani606"
            STYLE_ID_29 -> return "Ani615"
            STYLE_ID_30 -> return "Ani623"
            STYLE_ID_31 -> return "Ani632"
            STYLE_ID_32 -> return "Ani642"
            STYLE_ID_33 -> return "Ani650"
            STYLE_ID_34 -> return "Ani660"
            STYLE_ID_35 -> return "Ani669"
            STYLE_ID_36 -> return "Ani679"
            STYLE_ID_38 -> return "Ani697"
            STYLE_ID_39 -> return "Ani707"
            STYLE_ID_40 -> return "Ani716"
            STYLE_ID_41 -> return "Ani724"
            STYLE_ID_42 -> return "Ani730"
            STYLE_ID_43 -> return "Ani739"
            STYLE_ID_44 -> return "Ani781"
        }
        // Only ids missing from the when block reach this line: the six honor-based styles and any
        // id without a group. An id without a group returns null here.
        val styleGroup = getStyleById(styleId) ?: return null
        val pagList = styleGroup.businessCardPag
        // An empty card list means there is nothing to pick, so the result is null, not an empty
        // string.
        if (pagList.isEmpty()) return null
        // Both the position and the name must be non-blank before an honor-based template is
        // chosen. If either one is null, empty or only whitespace, the result is null.
        val hasPosition = !personalCard.position.isNullOrBlank()
        val hasName = !personalCard.name.isNullOrBlank()
        if (!hasPosition || !hasName) return null
        // A null honors collection counts as zero honors, so such a card picks the first entry of
        // the list.
        val honorCount = personalCard.honors?.size ?: 0
        // 样式 1,2,4,7,11,25 按荣誉数量选择名片
        if (styleId != STYLE_ID_1 && styleId != STYLE_ID_2 && styleId != STYLE_ID_4 && styleId != STYLE_ID_7 && styleId != STYLE_ID_11 && styleId != STYLE_ID_25) return null
        // The index is the honor count capped at 4 and then capped at the list's last index. With
        // a five-entry list, 0 honors picks index 0, 2 honors picks index 2, and 7 honors is
        // capped to index 4. With a three-entry list, 4 honors would be capped to index 2 by
        // lastIndex.
        val index = minOf(honorCount, 4).coerceAtMost(pagList.lastIndex)
        // The returned name comes from the group's own list, unlike the fixed names above, so
        // editing the catalogue changes the result for these six styles only.
        return pagList[index].pagName
    }

    /**
     * 处理标题字幕
     * 在字幕副本上设置 pag_name、style 与 contents
     */
    fun processTitleSubtitle(titleSubtitle: SubtitleInfo, styleId: Int): SubtitleInfo {
        // styleId为0时，直接返回原字幕信息
        if (styleId == STYLE_ID_DEFAULT) {
            // Id 0 returns the caller's own object, not a copy, so pag_name, isStyle and contents
            // keep whatever values the caller set.
            return titleSubtitle
        }

        val styleGroup = getStyleById(styleId)
        if (styleGroup != null) {
            // All the changes below are made on the object returned by copy(), and that object is
            // what the method returns.
            val clone = titleSubtitle.copy()
            clone.pag_name = styleGroup.titlePag.pagName
            clone.isStyle = true
            // The title path splits on triple spaces and never reads titlePag's layerOrder, even
            // when the model declares one.
            splitTextToContents(clone, styleGroup.titlePag, styleId, isTitlePag = true)
            return clone
        }
        // An id with no group returns the original object, with isStyle and pag_name untouched.
        return titleSubtitle
    }

    /**
     * 处理字幕列表
     * 在字幕副本上设置 pag_name、style 与 contents
     */
    fun processSubtitles(
        subtitleList: List<SubtitleInfo>,
        styleId: Int,
        showPersonalCard: Boolean,
        personalCardDuration: Long
    ): List<SubtitleInfo> {
        // styleId为0时，直接返回原字幕信息
        if (styleId == STYLE_ID_DEFAULT) {
            // Id 0 returns the same list instance, with no copying and no marking of any line.
            return subtitleList
        }

        val styleGroup = getStyleById(styleId)
        // An unknown id skips everything below and returns the input list at the end of the
        // method.
        if (styleGroup != null) {
            // 克隆样式组，使 A/B 组索引从初始状态开始
            val clonedGroup = styleGroup.copy()
            // If the clone result is null, nothing is styled and the input list is returned.
            // Below, the move methods are only ever called on clonedGroup, never on the group held
            // in styleList.
            if (clonedGroup == null) {
                return subtitleList
            }
            // Every line is copied before any decision is made. The returned list therefore has
            // the same size and order as the input, including the lines skipped below.
            val subtitleCopies = subtitleList.map { it.copy() }
            // Counts A templates applied in a row. It is reset whenever a B template is applied
            // and whenever a line falls inside the card window, and needSwitchToB compares it
            // against the per-style cap.
            var consecutiveASwitches = 0

            // 使用字幕副本进行分组和处理
            for (subtitle in subtitleCopies) {
                // Null text counts as empty. Empty lines stay in the result with their copied
                // pag_name, contents and isStyle, and they neither reset nor advance the counter
                // or either cursor.
                val text = subtitle.text ?: ""
                if (text.isEmpty()) {
                    continue
                }
                
                // The line is marked styled before any template lookup, so it stays isStyle = true
                // even when no template is found.
                subtitle.isStyle = true
                
                // 如果是名片相关的字幕
                if (subtitle.start_time < personalCardDuration && showPersonalCard) {
                    // A line that starts before personalCardDuration while the card is shown
                    // always takes a B template, whatever its length or content. The counter is
                    // reset before the null check here, so it resets even when no B template is
                    // available; the ordinary B path below only resets when a template exists.
                    consecutiveASwitches = 0
                    // With isAGroup = false, splitTextToContents puts the whole text into a single
                    // content. moveToNextBPag is called only after a template was actually
                    // applied.
                    val nextBPag = clonedGroup.getCurrentBPag()
                    if (nextBPag != null) {
                        subtitle.pag_name = nextBPag.pagName
                        splitTextToContents(subtitle, nextBPag, styleId, isAGroup = false)
                        clonedGroup.moveToNextBPag()
                    }
                } else {
                    // 非名片字幕，根据文本长度决定使用 b_pag 还是 a_pag
                    val textLength = text.length
                    // isTypeA starts as false, so an id that matched no branch would go to B.
                    // Every group id other than 0 is listed in one of the three branches below.
                    var isTypeA = false
                    
                    // 日期类文本走 B 组
                    val containsDateLike = containsDateLike(text)

                    // Lengths come from String.length, so they count UTF-16 chars, and a character
                    // outside the BMP counts twice. For example, a 9-char line qualifies for A
                    // under style 2 (at least 7) but not under style 14 (at least 10).
                    when (styleId) {
                        // A 7-char line made only of Han characters qualifies. The same length
                        // with any digit, Latin letter, space or full-width punctuation does not,
                        // because isAllChinese fails.
                        STYLE_ID_12 -> {
                            // 样式12：文字长度不少于7且全部是中文
                            isTypeA = textLength >= 7 && isAllChinese(text)
                        }
                        STYLE_ID_2 -> {
                            // 样式2：文字长度不少于7
                            isTypeA = textLength >= 7
                        }
                        STYLE_ID_1, STYLE_ID_3, STYLE_ID_4, STYLE_ID_5, STYLE_ID_6, STYLE_ID_7, STYLE_ID_8,
                        STYLE_ID_9, STYLE_ID_10, STYLE_ID_11, STYLE_ID_13, STYLE_ID_14, STYLE_ID_15, STYLE_ID_16,
                        STYLE_ID_17, STYLE_ID_18, STYLE_ID_19, STYLE_ID_20, STYLE_ID_21, STYLE_ID_23, STYLE_ID_24,
                        STYLE_ID_25, STYLE_ID_26, STYLE_ID_27, STYLE_ID_28, STYLE_ID_29, STYLE_ID_30, STYLE_ID_31,
                        STYLE_ID_32, STYLE_ID_33, STYLE_ID_34, STYLE_ID_35, STYLE_ID_36, STYLE_ID_38, STYLE_ID_39,
                        STYLE_ID_40, STYLE_ID_41, STYLE_ID_42, STYLE_ID_43, STYLE_ID_44 -> {
                            // For example, a 12-char line qualifies for A and a 9-char line goes
                            // to B, unless the date check below overrides it.
                            isTypeA = textLength >= 10
                        }
                    }

                    // 命中日期时，直接按 B 组处理
                    if (containsDateLike) {
                        // A date-like line goes to B even when it is long enough for A. Through
                        // needSwitchToB it also resets the run counter, provided a B template is
                        // found.
                        isTypeA = false
                    }
                    
                    // 如果需要切换到 B 组，或者已连续使用 A 组达到上限
                    val needSwitchToB = !isTypeA || consecutiveASwitches >= when (styleId) {
                        // This caps A lines in a row at 2 for style 2 and 10 for every other
                        // style. For style 2, three qualifying lines in a row become A, A, then B,
                        // because the counter has reached 2. Once that B template is applied the
                        // counter is 0, so the fourth line can be A again.
                        STYLE_ID_2 -> 2
                        else -> 10
                    }
                    
                    // If getCurrentBPag gives null, the line keeps isStyle = true but gets no new
                    // pag_name or contents. The counter then keeps its value.
                    if (needSwitchToB) {
                        // 使用B组
                        val nextBPag = clonedGroup.getCurrentBPag()
                        if (nextBPag != null) {
                            // The reset sits inside the null check, so a missing B template leaves
                            // the A run count as it was.
                            consecutiveASwitches = 0
                            subtitle.pag_name = nextBPag.pagName
                            splitTextToContents(subtitle, nextBPag, styleId)
                            // 移动到下一个B组资源
                            clonedGroup.moveToNextBPag()
                        }
                    } else {
                        // 使用A组
                        if (styleId == STYLE_ID_2 || styleId == STYLE_ID_12) {
                            // 样式2和12：按文字长度选择对应的a_pag模板
                            val aPagIndex = when {
                                // In practice this branch is only reached with a length of 7 or
                                // more, because both style 2 and style 12 need at least 7 chars to
                                // qualify for A. The < 7 case maps to index 0 either way.
                                textLength < 7 -> 0  // 长度小于7用a_pag1(索引0)
                                // For example, a 10-char line gives index 3 and a 14-char line
                                // gives index 7. The else branch also gives 7 to 15 chars or more,
                                // so the indices always stay within 0 to 7.
                                textLength <= 14 -> textLength - 7  // 长度7-14用索引(长度-7)
                                else -> 7  // 长度大于14用索引7
                            }
                            // getOrNull turns a missing entry into no template. The line keeps
                            // isStyle = true but gets no new pag_name or contents, and the run count
                            // does not advance.
                            val aPag = clonedGroup.aPags.getOrNull(aPagIndex)
                            if (aPag != null) {
                                subtitle.pag_name = aPag.pagName
                                // Style 2 gets the text twice as its contents. Style 12 falls
                                // through to the layerOrder split in splitTextToContents.
                                splitTextToContents(subtitle, aPag, styleId, isAGroup = true)
                                // 样式2和12按长度选模板，不移动A组索引
                                consecutiveASwitches++
                            }
                        } else {
                            // 其他样式：使用轮流切换逻辑
                            val nextAPag = clonedGroup.getCurrentAPag()
                            // Reads the clone's current A template and then advances the cursor.
                            // This method never resets the A cursor when B lines come in between,
                            // so A templates continue from where they stopped.
                            if (nextAPag != null) {
                                subtitle.pag_name = nextAPag.pagName
                                splitTextToContents(subtitle, nextAPag, styleId, isAGroup = true)
                                // 移动到下一个A组资源
                                clonedGroup.moveToNextAPag()
                                consecutiveASwitches++
                            }
                        }
                    }
                }
            }
            
            // Returns the copies, which hold the styling; the input list and its objects are not
            // the ones that were edited.
            return subtitleCopies
        }
        return subtitleList
    }
    
    /**
     * 将字幕文本内容分割为contents
     * - 标题pag：按三个空格分割
     * - B组pag：整段文字作为一个 content
     * - A组pag：样式2重复两次；样式3部分模板按前后两半重复；其余按 layerOrder 分割
     */
    private fun splitTextToContents(
        subtitle: SubtitleInfo,
        pagModel: PagModel,
        styleId: Int,
        isAGroup: Boolean = false,
        isTitlePag: Boolean = false
    ) {
        // Null text is treated as empty, and empty text gives a single empty content whatever the
        // template. Only processTitleSubtitle can send empty text here, because processSubtitles
        // skips empty lines.
        val text = subtitle.text ?: ""
        if (text.isEmpty()) {
            subtitle.contents = listOf(text)
            return
        }
        // 标题pag
        if (isTitlePag) {
            if (text.contains("   ")) {
                // Splits on exactly three spaces. "AB   CD" gives [AB, CD], six spaces give [AB,
                // "", CD], and four spaces give [AB, " CD"], with a leading space on the second
                // piece.
                subtitle.contents = text.split("   ")
            } else {
                // Title text without a triple space becomes a single content.
                subtitle.contents = listOf(text)
            }
            return
        } else if (!isAGroup) { // B组pag
            // B templates always get exactly one content, whatever layerOrder the model declares.
            subtitle.contents = listOf(text)
            return
        } else { // A组pag
            // 样式2特殊处理：text同时填入两个content
            if (styleId == STYLE_ID_2) {
                // Style 2's A templates get two identical contents, whatever the model's
                // layerOrder is.
                subtitle.contents = listOf(text, text)
                return
            }
            // 样式3：根据pagName处理a_pag切割逻辑
            if (styleId == STYLE_ID_3) {
                val pagName = pagModel.pagName
                // A null result means the template name is not one of the repeat templates, so the
                // code falls through to the layerOrder split.
                val contents = splitForStyle3Repeat(text, pagName)
                if (contents != null) {
                    subtitle.contents = contents
                    return
                }
            }

            // 默认处理：根据layerOrder分割
            val contents = splitByLayerOrder(text, pagModel.layerOrder)
            // Every other A template is split by its own layerOrder. A model with fewer than two
            // layers gets the whole text as one content.
            subtitle.contents = contents
        }
    }

    /**
     * 样式3的特殊切割逻辑：根据pagName切割字符串
     * @param text 要切割的文本
     * @param pagName 模板名称
     * @return 切割后的contents列表，如果不需要特殊处理则返回null
     */
    private fun splitForStyle3Repeat(text: String, pagName: String): List<String>? {
        val len = text.length
        // mid rounds down, so for an odd length the extra char goes to back. For example, "ABCDE"
        // gives front "AB" and back "CDE". Both halves are computed even when the name matches
        // nothing.
        val mid = len / 2
        val front = text.substring(0, mid)
        val back = text.substring(mid)

        // Each listed name is a style 3 model in styleList, and the result always has as many
        // entries as that model's layerOrder list (3 or 4). For example, "ABCDE" with Ani235 gives
        // [AB, AB, CDE, CDE], and with Ani238 it gives [CDE, CDE, AB, AB]. A name not listed here,
        // such as Ani228, returns null.
        return when (pagName) {
            "Ani227" -> listOf(front, front, back)
            "Ani232", "Ani233", "Ani234" -> listOf(front, back, back)
            "Ani235", "Ani236" -> listOf(front, front, back, back)
            "Ani238" -> listOf(back, back, front, front)
            else -> null
        }
    }

    /**
     * 根据layerOrder分割文本
     * 例如：text长度=9，x=5，分割后前4段每段长度为floor(9/5)=1，最后一段包含剩余所有字符，长度为5
     */
    private fun splitByLayerOrder(text: String, layerOrder: List<Int>): List<String> {
        // x is the number of segments to cut. An empty or single-element layerOrder returns the
        // text whole.
        val x = layerOrder.size
        if (x < 2) {
            // 少于两层时整段作为一个 content
            return listOf(text)
        }

        val textLength = text.length
        // This is floor division, and the last segment takes the remainder. If the text is shorter
        // than x, baseLength is 0 and every segment except the last is empty; for example, "A"
        // with [0, 1] gives segments "" and "A".
        val baseLength = textLength / x
        
        // 先按长度分割成x段
        val segments = mutableListOf<String>()
        for (i in 0 until x) {
            // The end index never goes past textLength, because (i+1)*baseLength is at most
            // x*baseLength, which is at most textLength. The substring call therefore stays in
            // range.
            val startIndex = i * baseLength
            val endIndex = if (i == x - 1) {
                // 最后一段包含剩余所有字符
                textLength
            } else {
                // 前面的段长度都是baseLength
                (i + 1) * baseLength
            }
            // Segments are collected in text order; their target slots are decided only in the
            // loop below.
            segments.add(text.substring(startIndex, endIndex))
        }
        
        // 计算contents数组的最大长度
        val maxIndex = (layerOrder.maxOrNull() ?: 0).coerceAtLeast(0)
        val contents = MutableList(maxIndex + 1) { "" }
        
        // 按照layerOrder索引将对应的段放入contents的对应位置
        for (i in 0 until x) {
            // Segment i goes to slot layerOrder[i]. For example, "ABCDEFG" with [1, 0] has base
            // length 3 and segments ABC and DEFG, giving [DEFG, ABC]. With [1, 2, 0] the segments
            // are AB, CD and EFG, giving [EFG, AB, CD]. A repeated index lets the later segment
            // overwrite the earlier one, and negative indices are dropped.
            val layerIndex = layerOrder[i]
            if (layerIndex >= 0 && layerIndex < contents.size) {
                contents[layerIndex] = segments[i]
            }
        }
        
        // The result's length follows the largest index, not the number of segments, so it can be
        // longer than layerOrder.
        return contents
    }

    /**
     * 判断文本是否全部为中文（样式12 a_pag7-a_pag14 的互斥：需全部中文）
     * 仅当文本非空且每个字符都在 [0x4E00, 0xA000) 范围内时返回 true
     */
    private fun isAllChinese(text: String): Boolean {
        // Blank text returns false. Otherwise every UTF-16 char must fall between U+4E00 and
        // U+9FFF, the basic CJK unified ideographs block, so digits, Latin letters, spaces and
        // punctuation such as the ideographic comma all make the result false.
        if (text.isBlank()) return false
        return text.all { it in '\u4E00'..'\u9FFF' }
    }

    /**
     * 判断文本是否包含常见的年月日等日期表达，命中时字幕不使用A组。
     */
    private fun containsDateLike(text: String): Boolean {
        // Blank text is never date-like.
        if (text.isBlank()) return false
        // Any 年, 月 or 日 anywhere in the text returns true without running a regex, so a word such
        // as 日常 also counts as date-like and sends the line to B.
        if (text.contains('年') || text.contains('月') || text.contains('日')) return true
        // Only text without those three characters reaches the regexes, so the numeric patterns
        // with -, / or . separators decide here. Bounded by word boundaries, a decimal such as
        // 3.14 matches the last pattern and also counts as date-like.
        return dateLikeRegexes.any { it.containsMatchIn(text) }
    }
}
