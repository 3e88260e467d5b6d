/*
 * Runs MainActivity under Robolectric and drives its Bridge directly, as the page would. Each
 * native service is checked by its visible effect: files under filesDir, the chooser intent and
 * the content it shares, toasts, MediaStore rows, and JavaScript evaluated in the WebView. Each
 * test gets a fresh activity from the field initializers. Exports and toasts post work to the main
 * looper, so idle must run before their results are read.
 */
package com.jalrara.woodoffset

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import androidx.core.content.FileProvider
import java.io.File
import java.time.Duration
import org.json.JSONArray
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast.getTextOfLatestToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Kotlin runs init blocks and property initializers in source order, so the cache is cleared
     * before act is built below.
     */
    init {
        // FileProvider keeps its roots in a static cache, and each test has a new data folder.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    /**
     * setup runs create, start and resume, so onCreate has already attached the bridge.
     */
    private val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val web = act.findViewById<WebView>(R.id.web)!!
    /**
     * The shadow returns the object registered as "Android", the same Bridge instance the page
     * would call.
     */
    private val bridge = shadowOf(web).getJavascriptInterface("Android") as Bridge

    /**
     * Runs posted tasks and any delayed up to one second of simulated time.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    private fun read(uri: Uri) = act.contentResolver.openInputStream(uri)!!.use { String(it.readBytes()) }

    /** The URI that the last chooser's ACTION_SEND of this type shares. */
    private fun shared(mime: String): Uri {
        // The chooser wraps the ACTION_SEND in EXTRA_INTENT. nextStartedActivity removes the
        // intent it returns, so each call consumes one share.
        val send = shadowOf(act).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // Action and type are joined so one assert checks both, e.g.
        // android.intent.action.SENDapplication/pdf.
        assertEquals(Intent.ACTION_SEND + mime, send.action + send.type)
        return send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
    }

    private fun export(landscape: Boolean): String {
        // The parentheses check escaping: the PDF text must hold them as \( and \).
        bridge.exportPdf("<p>Hello (wood)</p>", "Report", landscape)
        idle()
        return read(shared("application/pdf"))
    }

    /** Answers the last picker with a file holding content. */
    private fun pick(content: String, result: Int = Activity.RESULT_OK): String {
        // The .png name is what makes the resolver report image/png in the logo test.
        val f = Files.writeShare(act, "picked.png", content)
        val req = shadowOf(act).nextStartedActivityForResult
        // receiveResult delivers the result to onActivityResult with the request code of the
        // matched intent.
        shadowOf(act).receiveResult(req.intent, result, Intent().setData(FileProvider.getUriForFile(act, "${act.packageName}.files", f)))
        // Returns the type the picker asked for, so callers can check it.
        return req.intent.type!!
    }

    @Test fun startShowsThePageWithTheBridge() {
        assertEquals(act.findViewById(R.id.root), web.parent)
        assertEquals("file:///android_asset/index.html", shadowOf(web).lastLoadedUrl)
        assertTrue(act.assets.open("index.html").reader().readText().contains("Android.listProjects()"))
    }

    @Test fun platformInfo() = assertEquals("android 1.0", bridge.platform() + " " + bridge.version())

    @Test fun listsProjectsNewestFirst() {
        bridge.saveProject("a", """{"id":"a","name":"Old","sensors":[{"name":"s"},{"name":" "}],"meta":{"project":"P"}}""")
        bridge.saveProject("b", """{"id":"b"}""")
        File(act.filesDir, "projects/a.json").setLastModified(1000)
        val list = JSONArray(bridge.listProjects())
        assertEquals("b", list.getJSONObject(0).getString("id"))
        // Project a sorts second because its modified time is set to 1000 ms. The expected summary
        // has kind rov although the saved JSON has no kind, and count 1 for two sensors, one of
        // which has a blank name.
        assertEquals("""{"id":"a","kind":"rov","name":"Old","updated":1000,"count":1,"project":"P"}""", list.getString(1))
    }

    @Test fun savesAndLoadsAProject() {
        assertTrue(bridge.saveProject("p", "{}"))
        assertEquals("{}", bridge.loadProject("p"))
    }

    @Test fun deletesAProject() {
        bridge.saveProject("p", "{}")
        // After deletion the list is the empty JSON array.
        assertTrue(bridge.deleteProject("p"))
        assertEquals("[]", bridge.listProjects())
    }

    @Test fun exportsAndSharesAPdfReport() =
        assertTrue(export(false).run { startsWith("%PDF") && contains("Hello \\(wood\\)") })

    @Test fun sharesAFile() {
        bridge.shareFile("a.json", "application/json", "{}")
        val uri = shared("application/json")
        // The URI and the shared content are compared in one string: the file sits under share/
        // with its given name.
        assertEquals("content://com.jalrara.woodoffset.files/share/a.json {}", "$uri " + read(uri))
    }

    @Test fun savesToDownloads() {
        assertTrue(bridge.saveToDownloads("a.json", "application/json", "{}"))
        assertEquals("Saved to Downloads/WoodOffset/a.json", getTextOfLatestToast())
        // The test expects the saved file to be the first downloads row, id 1.
        val uri = Uri.parse("content://media/external/downloads/1")
        act.contentResolver.query(uri, arrayOf("_display_name"), null, null, null)!!.use {
            assertEquals("a.json {}", it.apply { moveToFirst() }.getString(0) + " " + read(uri))
        }
    }

    @Test fun picksALogo() {
        bridge.pickLogo()
        assertEquals("image/*", pick("png"))
        // "png" encodes to cG5n, and quote escapes the slash in image/png as \/.
        assertEquals("onLogo(\"data:image\\/png;base64,cG5n\")", shadowOf(web).lastEvaluatedJavascript)
    }

    @Test fun importsAProjectJson() {
        bridge.importJson()
        pick("""{"id":"x"}""")
        assertEquals("""onImport("{\"id\":\"x\"}")""", shadowOf(web).lastEvaluatedJavascript)
    }

    @Test fun showsAToastFromAnotherThread() {
        // join ensures the toast was posted before idle runs it on the main looper.
        Thread { bridge.toast("Hi") }.apply { start(); join() }
        idle()
        assertEquals("Hi", getTextOfLatestToast())
    }

    @Test fun rulesAndErrorPaths() {
        // A missing project.
        assertEquals("", bridge.loadProject("none"))
        assertFalse(bridge.deleteProject("none"))
        // Unreadable files are skipped, .tmp files never listed, and ids stay inside projects/.
        File(act.filesDir, "projects/bad.json").writeText("not json")
        File(act.filesDir, "projects/c.tmp").writeText("{}")
        // Each of '.', '.', '/' and ' ' becomes '_', so "../a b" is stored as "___a_b".
        bridge.saveProject("../a b", "{}")
        val list = JSONArray(bridge.listProjects())
        // A length of 1 shows that bad.json was skipped and c.tmp was not listed.
        assertEquals("1 ___a_b", "${list.length()} " + list.getJSONObject(0).getString("id"))
        // A blank name.
        bridge.shareFile(" ", "text/plain", "x")
        // A blank name falls back to WoodOffset with the .txt extension.
        assertEquals("WoodOffset.txt", shared("text/plain").lastPathSegment)
        // Page orientation.
        assertTrue(export(true).contains("/MediaBox [0 0 792 612]") && export(false).contains("/MediaBox [0 0 612 792]"))
        // A cancelled pick evaluates nothing.
        bridge.importJson()
        pick("{}", Activity.RESULT_CANCELED)
        // Still null because nothing has been evaluated in this test.
        assertNull(shadowOf(web).lastEvaluatedJavascript)
        // A failed export: cache/reports can't be a folder.
        File(act.cacheDir, "reports").apply { deleteRecursively(); writeText("") }
        bridge.exportPdf("", "R", false)
        idle()
        assertEquals("PDF export failed", getTextOfLatestToast())
    }
}
