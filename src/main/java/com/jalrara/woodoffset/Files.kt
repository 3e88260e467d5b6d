/*
 * Writes text files into the cache "share" folder and copies such a file into the public
 * Downloads/WoodOffset collection through MediaStore. A caller first calls writeShare, then passes
 * the returned File to saveToDownloads, which yields the new content Uri or null.
 */
package com.jalrara.woodoffset

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import java.io.File

/** Small file helpers: cache-scoped share files and Downloads-folder saving. */
object Files {

    fun writeShare(ctx: Context, name: String, content: String): File {
        val d = File(ctx.cacheDir, "share").apply { mkdirs() }
        val f = File(d, name)
        // Overwrites any earlier file with the same name, so repeated shares under one name reuse
        // one cache file.
        f.writeText(content)
        return f
    }

    /** Copy a cached file into the public Downloads/WoodOffset folder (API 29+). */
    fun saveToDownloads(ctx: Context, file: File, mime: String): Uri? = try {
        val resolver = ctx.contentResolver
        val cv = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, file.name)
            put(MediaStore.Downloads.MIME_TYPE, mime)
            put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/WoodOffset")
            // The pending flag hides the entry from other apps until the bytes are copied and the
            // flag is cleared below.
            put(MediaStore.Downloads.IS_PENDING, 1)
        }
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv)
        if (uri != null) {
            resolver.openOutputStream(uri)!!.use { out ->
                file.inputStream().use { it.copyTo(out) }
            }
            cv.clear(); cv.put(MediaStore.Downloads.IS_PENDING, 0)
            resolver.update(uri, cv, null, null)
            uri
        } else null
    } catch (_: Exception) {
        null
    }
}
