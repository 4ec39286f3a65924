/*
 * Gson type token carrying the generic List<SubtitleInfo> type for deserialization.
 */
package com.lorbezo.ai.ui.record

import com.google.gson.reflect.TypeToken
import com.lorbezo.ai.bean.SubtitleInfo

internal class SubtitleInfoListType : TypeToken<List<SubtitleInfo>>()
