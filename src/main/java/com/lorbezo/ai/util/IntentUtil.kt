/*
 * Opens WebActivity with url and title extras. Reads a Serializable ArrayList extra as a typed
 * list, dropping elements of other types; anything that is not an ArrayList gives null.
 */
package com.lorbezo.ai.util

import android.content.Context
import android.content.Intent
import com.lorbezo.ai.ui.home.WebActivity
import java.io.Serializable

object IntentUtil {
    fun startToWebIntent(context: Context, url: String, title: String = "") {
        context.startActivity(Intent(context, WebActivity::class.java).apply {
            putExtra("url", url)
            putExtra("title", title)
        })
    }

    inline fun <reified T : Serializable> Intent.serializableList(key: String): List<T>? {
        return (getSerializableExtra(key) as? ArrayList<*>)?.filterIsInstance<T>()
    }
}
