/*
 * Gson type token carrying the generic List<ClipsInfo> type for deserialization.
 */
package com.lorbezo.ai.ui.record

import com.google.gson.reflect.TypeToken
import com.lorbezo.ai.bean.ClipsInfo

internal class ClipsInfoListType : TypeToken<List<ClipsInfo>>()
