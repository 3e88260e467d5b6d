package com.jalrara.woodoffset

import android.webkit.JavascriptInterface
import androidx.core.content.FileProvider
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * JavaScript ⇄ native bridge for the WebView.
 *
 * Handles project-file storage on internal storage, PDF export, sharing,
 * picking files and saving to Downloads. Every `@JavascriptInterface` method
 * runs on a background thread — no UI work inline.
 */
class Bridge(private val act: MainActivity) {

    private val dir = File(act.filesDir, "projects").apply { mkdirs() }

    /**
     * Anything but letters, digits, '_' and '-' becomes '_', capped at 64 characters, so an id
     * cannot contain '/' or '.' and the file always stays inside dir. For example, "../a b"
     * becomes "___a_b". Different ids can map to the same file.
     */
    private fun safeId(id: String) =
        id.replace(Regex("[^A-Za-z0-9_\\-]"), "_").take(64)

    private fun safeName(name: String, ext: String): String {
        // Characters not allowed in file names become '_', and the name is capped at 120
        // characters before the extension, cleaned the same way, is added. A blank name falls back
        // to "WoodOffset". The extension check ignores case, so "Report.PDF" is kept as it is.
        val bad = Regex("[\\\\/:*?\"<>|\\r\\n]")
        var n = name.replace(bad, "_").trim().take(120)
        val e = ext.replace(bad, "_")
        if (n.isEmpty()) n = "WoodOffset"
        if (!n.lowercase().endsWith(".$e")) n += ".$e"
        return n
    }

    @JavascriptInterface fun platform(): String = "android"
    @JavascriptInterface fun version(): String = "1.0"

    // ---------------- projects ----------------

    /** JSON array of light summaries of every saved project. */
    @JavascriptInterface fun listProjects(): String {
        val out = JSONArray()
        // listFiles returns null if the folder cannot be read, which gives an empty array.
        // Leftover .tmp files are never listed.
        val files = dir.listFiles { f -> f.extension == "json" } ?: return out.toString()
        // Projects are listed newest first by file modification time.
        for (f in files.sortedByDescending { it.lastModified() }) {
            try {
                val o = JSONObject(f.readText())
                val entry = JSONObject()
                entry.put("id", o.optString("id", f.nameWithoutExtension))
                entry.put("kind", o.optString("kind", "rov"))
                entry.put("name", o.optString("name", ""))
                entry.put("updated", o.optLong("updated", f.lastModified()))
                // Only sensors with a non-blank name are counted.
                var cnt = 0
                val s = o.optJSONArray("sensors")
                if (s != null) for (i in 0 until s.length())
                    if (s.optJSONObject(i)?.optString("name", "")?.isNotBlank() == true) cnt++
                entry.put("count", cnt)
                entry.put("project", o.optJSONObject("meta")?.optString("project", "") ?: "")
                out.put(entry)
            } catch (_: Exception) { }
        }
        return out.toString()
    }

    @JavascriptInterface fun loadProject(id: String): String {
        val f = File(dir, safeId(id) + ".json")
        // A missing project gives an empty string, never null.
        return if (f.exists()) f.readText() else ""
    }

    @JavascriptInterface fun saveProject(id: String, json: String): Boolean = try {
        val f = File(dir, safeId(id) + ".json")
        // The JSON is written to a temp file and renamed, so f is replaced in one step. If the
        // rename fails, f is written directly and the temp file is removed.
        val tmp = File(dir, safeId(id) + ".tmp")
        tmp.writeText(json)
        if (!tmp.renameTo(f)) { f.writeText(json); tmp.delete() }
        true
    } catch (_: Exception) { false }

    /**
     * Returns false when no such project exists.
     */
    @JavascriptInterface fun deleteProject(id: String): Boolean =
        File(dir, safeId(id) + ".json").delete()

    // ---------------- export & files ----------------

    /** Print an HTML report to PDF. */
    @JavascriptInterface fun exportPdf(html: String, filename: String, landscape: Boolean) {
        act.exportPdf(html, safeName(filename, "pdf"), landscape)
    }

    /** Write content to the app cache and open the system share sheet. */
    @JavascriptInterface fun shareFile(filename: String, mime: String, content: String) {
        try {
            // The extension is whatever follows the caller's last '.', or "txt" if there is none.
            val f = Files.writeShare(act, safeName(filename, filename.substringAfterLast('.', "txt")), content)
            // The authority must match the one the FileProvider is registered under.
            val uri = FileProvider.getUriForFile(act, act.packageName + ".files", f)
            // Interface calls arrive on a background thread, so the share sheet is started on the
            // UI thread.
            act.runOnUiThread { act.share(uri, mime, f.name) }
        } catch (_: Exception) {
            // JS gets no result here; failure only shows as a toast.
            act.toast("Share failed")
        }
    }

    /** Save content directly into public Downloads/WoodOffset. */
    @JavascriptInterface fun saveToDownloads(filename: String, mime: String, content: String): Boolean = try {
        val f = Files.writeShare(act, safeName(filename, filename.substringAfterLast('.', "txt")), content)
        val uri = Files.saveToDownloads(act, f, mime)
        if (uri != null) act.toast("Saved to Downloads/WoodOffset/" + f.name)
        uri != null
    } catch (_: Exception) { false }

    /** Launch the logo picker. */
    @JavascriptInterface fun pickLogo() = act.launchPickLogo()

    /** Launch the project JSON import. */
    @JavascriptInterface fun importJson() = act.launchImport()

    @JavascriptInterface fun toast(msg: String) = act.toast(msg)
}
