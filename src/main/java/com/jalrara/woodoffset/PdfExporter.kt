/*
 * Renders report HTML to a PDF in the cache "reports" folder. It loads the HTML into a hidden
 * WebView attached to the given root view and waits 700 ms after the page finishes loading. It
 * then hands the WebView's print adapter to PdfPrint with US Letter media. The done callback
 * receives the written File, or null when printing fails or throws, after the temporary WebView
 * has been removed and destroyed.
 */
package com.jalrara.woodoffset

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.print.PdfPrint
import android.print.PrintAttributes
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import java.io.File

/**
 * Renders an HTML report to a PDF.
 *
 * An invisible WebView is loaded with the report and, once the page has
 * finished loading, its print adapter is handed to PdfPrint to write the file
 * into the cache "reports" folder.
 */
object PdfExporter {

    fun export(
        act: Activity,
        root: ViewGroup,
        html: String,
        filename: String,
        landscape: Boolean,
        done: (File?) -> Unit
    ) {
        val wv = WebView(act)
        wv.settings.javaScriptEnabled = false
        wv.settings.loadWithOverviewMode = false
        wv.settings.useWideViewPort = false
        // Invisible rather than gone, so the WebView is still laid out at the root's full size
        // before printing.
        wv.visibility = View.INVISIBLE
        root.addView(wv, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

        // Guards finish so teardown and the done call happen at most once, even if the print
        // callback, the catch or a repeated page-finished event reach it.
        var finished = false
        fun finish(f: File?) {
            act.runOnUiThread {
                if (finished) return@runOnUiThread
                finished = true
                root.removeView(wv)
                wv.destroy()
                done(f)
            }
        }

        wv.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                // Short delay before printing the loaded page.
                Handler(Looper.getMainLooper()).postDelayed({
                    try {
                        val media = if (landscape) PrintAttributes.MediaSize.NA_LETTER.asLandscape()
                                    else PrintAttributes.MediaSize.NA_LETTER.asPortrait()
                        // 600 dpi, 0.25 in (250 mils) minimum margins.
                        val attrs = PrintAttributes.Builder()
                            .setMediaSize(media)
                            .setResolution(PrintAttributes.Resolution("pdf", "pdf", 600, 600))
                            .setMinMargins(PrintAttributes.Margins(250, 250, 250, 250))
                            .build()
                        val dir = File(act.cacheDir, "reports").apply { mkdirs() }
                        // A report with the same file name replaces the earlier one.
                        val out = File(dir, filename)
                        val adapter = view.createPrintDocumentAdapter(filename)
                        PdfPrint(attrs).print(adapter, out) { ok -> finish(if (ok) out else null) }
                    } catch (_: Exception) {
                        finish(null)
                    }
                }, 700)
            }
        }
        // The appassets base URL makes relative links in the report resolve against that origin.
        wv.loadDataWithBaseURL(
            "https://appassets.androidplatform.net/assets/", html, "text/html", "utf-8", null
        )
    }
}
