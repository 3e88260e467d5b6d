/*
 * Hosts a single WebView page and is the native side of its JavaScript bridge. The page calls
 * Bridge, which calls back into this activity to export PDFs, share files, show toasts and open
 * file pickers. Those calls can arrive off the UI thread, so the ones that touch views or start
 * pickers move onto it with runOnUiThread. Picker results come back through onActivityResult,
 * which reads the whole chosen file and passes it into the page as a JSON-quoted string argument
 * to onLogo or onImport.
 */
package com.jalrara.woodoffset

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import android.widget.Toast
import androidx.core.content.FileProvider
import java.util.Base64
import org.json.JSONObject

/** The app's one screen: a WebView showing the page, with Bridge attached as `Android`. */
class MainActivity : Activity() {

    /**
     * Set in onCreate; onActivityResult needs it to reach the page.
     */
    private lateinit var web: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        web = findViewById(R.id.web)!!
        // Without JavaScript the page could not call the Android interface added on the next line.
        web.settings.javaScriptEnabled = true
        web.addJavascriptInterface(Bridge(this), "Android")
        web.loadUrl("file:///android_asset/index.html")
    }

    /** Bridge calls this off the UI thread, so the export runs on it; the PDF is then shared. */
    fun exportPdf(html: String, filename: String, landscape: Boolean) = runOnUiThread {
        PdfExporter.export(this, findViewById(R.id.root)!!, html, filename, landscape) { f ->
            if (f == null) toast("PDF export failed")
            else share(FileProvider.getUriForFile(this, "$packageName.files", f), "application/pdf", f.name)
        }
    }

    /** Opens the share sheet for uri, letting the chosen app read it. */
    fun share(uri: Uri, mime: String, name: String) {
        val send = Intent(Intent.ACTION_SEND).setType(mime).putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(send, name))
    }

    fun toast(msg: String) = runOnUiThread { Toast.makeText(this, msg, Toast.LENGTH_SHORT).show() }

    fun launchPickLogo() = pick("image/*", PICK_LOGO)

    fun launchImport() = pick("*/*", PICK_IMPORT)

    private fun pick(type: String, code: Int) = runOnUiThread {
        // CATEGORY_OPENABLE limits the picker to URIs that can be opened as streams, which
        // onActivityResult then opens. The request code is what tells the two results apart.
        startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType(type).addCategory(Intent.CATEGORY_OPENABLE), code)
    }

    /** Hands the picked file to the page: a logo as a data URL, an import as its text. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled pick does nothing.
        val uri = data?.data
        if (resultCode != RESULT_OK || uri == null) return
        try {
            // Reads the whole file into memory. A null stream fails the !! check, and that
            // exception, like any read error, is caught below and shown as a toast.
            val bytes = contentResolver.openInputStream(uri)!!.use { it.readBytes() }
            // Any request code other than PICK_LOGO is handled as an import.
            val js = if (requestCode == PICK_LOGO) {
                val type = contentResolver.getType(uri) ?: "image/*"
                "onLogo(" + JSONObject.quote("data:$type;base64," + Base64.getEncoder().encodeToString(bytes)) + ")"
            } else "onImport(" + JSONObject.quote(String(bytes)) + ")"
            // JSONObject.quote escapes quotes and slashes, so the file text becomes one valid JS
            // string literal: {"id":"x"} becomes "{\"id\":\"x\"}".
            web.evaluateJavascript(js, null)
        } catch (_: Exception) {
            toast("Could not read the file")
        }
    }

    /**
     * The two codes only need to differ from each other.
     */
    private companion object { const val PICK_LOGO = 1; const val PICK_IMPORT = 2 }
}
