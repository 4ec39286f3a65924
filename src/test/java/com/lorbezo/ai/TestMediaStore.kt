/*
 * A ContentProvider installed under MediaStore.AUTHORITY that keeps its rows in memory, with ids
 * counting from 1. Each row is backed by a file under the cache directory, so app code can insert
 * a row, write to it through `openFile`, update it and delete it. The rows belong to the provider
 * instance. `query` returns null and `getType` always answers "video/mp4".
 */
package com.lorbezo.ai

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException
import org.robolectric.Robolectric

/**
 * The device's media store, which Robolectric lacks: each inserted row keeps its values and a file
 * of its own. Install it with [install] before the app saves to the gallery.
 */
class TestMediaStore : ContentProvider() {
    val rows = LinkedHashMap<Long, ContentValues>()
    private var nextId = 1L

    /**
     * Creates the parent directory on every call, so the first file needs no setup.
     */
    fun file(id: Long) = File(context!!.cacheDir, "media-store/$id").apply { parentFile!!.mkdirs() }

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        // Ids are never reused, even after a row is deleted.
        val id = nextId++
        rows[id] = ContentValues(values)
        // An empty file exists as soon as the row does, so `openFile` can open the row before
        // anything is written.
        file(id).writeBytes(ByteArray(0))
        return ContentUris.withAppendedId(uri, id)
    }

    /**
     * An unknown id updates nothing and returns 0.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int =
        rows[ContentUris.parseId(uri)]?.let { it.putAll(values); 1 } ?: 0

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int {
        val id = ContentUris.parseId(uri)
        // The backing file is deleted only when a row was actually removed.
        return if (rows.remove(id) != null) 1.also { file(id).delete() } else 0
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val id = ContentUris.parseId(uri)
        // An unknown or deleted id throws FileNotFoundException, which a ContentResolver passes on
        // to its caller.
        if (id !in rows) throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(file(id), ParcelFileDescriptor.parseMode(mode))
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) = null

    override fun getType(uri: Uri) = "video/mp4"

    companion object {
        fun install(): TestMediaStore = Robolectric.setupContentProvider(TestMediaStore::class.java, MediaStore.AUTHORITY)
    }
}
