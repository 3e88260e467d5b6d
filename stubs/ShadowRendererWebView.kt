// Stand-in for the WebView renderer, which Robolectric lacks (registered in robolectric.properties):
// a load calls the WebViewClient's page callbacks, and printing writes a one-page PDF of the report's text.
package com.jalrara.woodoffset

import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.FileOutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class ShadowRendererWebView : ShadowWebView() {

    @Implementation
    override fun setWebViewClient(client: WebViewClient?) {
        performSuccessfulPageLoadClientCallbacks()
        super.setWebViewClient(client)
    }

    /**
     * Unlike a real WebView, which renders the loaded page over as many pages as it fills, this
     * adapter always reports one page. It ignores the page ranges and cancel signal and writes
     * only the tag-stripped text of the last loadDataWithBaseURL.
     */
    @Implementation
    fun createPrintDocumentAdapter(name: String): PrintDocumentAdapter = object : PrintDocumentAdapter() {
        lateinit var size: PrintAttributes.MediaSize

        override fun onLayout(old: PrintAttributes?, attrs: PrintAttributes, cancel: CancellationSignal?,
                              cb: LayoutResultCallback, extras: Bundle?) {
            size = attrs.mediaSize!!
            cb.onLayoutFinished(PrintDocumentInfo.Builder(name).setPageCount(1).build(), true)
        }

        override fun onWrite(pages: Array<PageRange>, fd: ParcelFileDescriptor, cancel: CancellationSignal?,
                             cb: WriteResultCallback) {
            val text = lastLoadDataWithBaseURL.data.replace(Regex("<[^>]*>"), " ").replace(Regex("[\\\\()]"), "\\\\$0")
            FileOutputStream(fd.fileDescriptor).write(pdf(size.widthMils * 72 / 1000, size.heightMils * 72 / 1000, text))
            cb.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
        }
    }

    /** A PDF page of w by h points showing text; Latin-1 keeps its character offsets byte offsets. */
    private fun pdf(w: Int, h: Int, text: String): ByteArray {
        val s = "BT /F1 10 Tf 36 ${h - 48} Td ($text) Tj ET"
        val out = StringBuilder("%PDF-1.4\n")
        val offsets = listOf("<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 $w $h] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length ${s.length} >>\nstream\n$s\nendstream", "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"
        ).mapIndexed { i, o -> out.length.also { out.append("${i + 1} 0 obj\n$o\nendobj\n") } }
        val xref = out.length
        out.append("xref\n0 6\n0000000000 65535 f \n")
        offsets.forEach { out.append(String.format("%010d 00000 n \n", it)) }
        out.append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return out.toString().toByteArray(Charsets.ISO_8859_1)
    }
}
