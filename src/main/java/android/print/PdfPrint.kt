/*
 * Drives a PrintDocumentAdapter through layout and then write without the print framework, sending
 * every page into one file and reporting the outcome once through done. A finished layout opens
 * the output file, truncating any old content, and starts the write. Any write outcome closes the
 * descriptor before done runs. A failed or cancelled layout calls done(false) and never opens the
 * file.
 */
package android.print

import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import java.io.File

/** Prints a document adapter to a PDF file; in android.print, where its callbacks can be made. */
class PdfPrint(private val attrs: PrintAttributes) {

    /** Lays the document out with attrs and writes all its pages to out; done(true) once written. */
    fun print(adapter: PrintDocumentAdapter, out: File, done: (Boolean) -> Unit) {
        adapter.onLayout(null, attrs, null, object : PrintDocumentAdapter.LayoutResultCallback() {
            override fun onLayoutFinished(info: PrintDocumentInfo, changed: Boolean) {
                val fd = ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_CREATE or
                    ParcelFileDescriptor.MODE_TRUNCATE or ParcelFileDescriptor.MODE_READ_WRITE)
                // The descriptor is closed before done, whatever the write's outcome.
                fun end(ok: Boolean) { fd.close(); done(ok) }
                // The CancellationSignal is created here and never cancelled, so onWriteCancelled
                // can only come from the adapter itself.
                adapter.onWrite(arrayOf(PageRange.ALL_PAGES), fd, CancellationSignal(),
                    object : PrintDocumentAdapter.WriteResultCallback() {
                        override fun onWriteFinished(pages: Array<PageRange>) = end(true)
                        override fun onWriteFailed(error: CharSequence?) = end(false)
                        override fun onWriteCancelled() = end(false)
                    })
            }
            override fun onLayoutFailed(error: CharSequence?) = done(false)
            override fun onLayoutCancelled() = done(false)
        }, null)
    }
}
