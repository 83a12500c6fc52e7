/*
 * Keeps one copy of an app's offline forms on the device. initialize must run first: it fixes the
 * folder, the form page's path and the download address. If a SCAF is already on disk, perhaps
 * copied from assets, it unpacks it and reports the page at once. Otherwise it downloads the SCAF
 * on a background task and reports the page or an error through the delegate. checkForScafSync
 * later downloads again but unpacks only when the bytes differ. The readers give file text from
 * the unpacked folder, and the companion clears, moves and checks these folders without an
 * instance.
 */
package net.alrato.omnisinterface.offline

import android.content.Context
import android.util.Log
import java.io.File
import java.io.IOException
import java.net.URL
import java.net.URLEncoder
import java.util.zip.ZipInputStream
import net.alrato.omnisinterface.BackgroundTaskManager

/**
 * Keeps an app's SCAF file in files/offline/<subfolder>/ and unpacks it there. A SCAF is a zip
 * archive of the app's offline forms: <Form>.js holds a form's data (a JSON array), <Form>.htm its
 * page, and stringtable.json and styledata.json the app's string table and style data.
 */
class ScafController(private val mContext: Context, private val mDelegate: OMScafHandlerDelegate) {
    /**
     * Must be set before initialize for a missing SCAF to be copied from the app's assets.
     */
    var expectLocalSCAFs = false
    var offlineFormDir = ""
        private set
    var offlineFormUrl = ""
        private set
    val stringTableJsonFromScaf: String?
        get() = readOfflineFile("stringtable.json")
    val styleDataFromScaf: String?
        get() = readOfflineFile("styledata.json")

    private var scafFile = File("")
    private var scafUrl = ""

    fun initialize(inSubfolder: String, formName: String, scafName: String, omnisWebUrl: String, omnisServer: String?, omnisPlugin: String?) {
        val folder = offlineFolder(inSubfolder, mContext)
        folder.mkdirs()
        // The trailing separator lets paths be joined by plain concatenation, as in
        // files/offline/forms/Main.htm.
        offlineFormDir = folder.path + File.separator
        offlineFormUrl = "$offlineFormDir$formName.htm"
        scafFile = File(folder, scafName)
        scafUrl = listOfNotNull(omnisWebUrl.trimEnd('/'), omnisPlugin?.trim('/'), scafName).joinToString("/") +
                (omnisServer?.let { "?OmnisServer=" + URLEncoder.encode(it, "UTF-8") } ?: "")

        // As DBController does for its database, a bundled copy never replaces a local one.
        if (expectLocalSCAFs && !scafFile.exists()) {
            try {
                // A missing asset is only logged, and the code falls through to downloading.
                mContext.assets.open(scafName).use { input -> scafFile.outputStream().use { input.copyTo(it) } }
            } catch (e: IOException) { Log.w("OMNIS_INTERFACE", "SCAF $scafName not in assets") }
        }

        // A SCAF already here is used with no download; only checkForScafSync looks for newer
        // content.
        if (scafFile.exists()) {
            unpackScaf()
            mDelegate.onOfflineModeConfigured(offlineFormUrl)
        } else {
            // A String result is the error text; true and false both mean a SCAF is now on disk
            // and unpacked.
            BackgroundTaskManager.runInBackground({ fetchScaf() }) { result ->
                if (result is String) mDelegate.onScafHandlerError(result, ScafAction.Initialization)
                else mDelegate.onOfflineModeConfigured(offlineFormUrl)
            }
        }
    }

    fun checkForScafSync() {
        // didUpdate is true only for new content, an error comes as the single entry of errors,
        // and the page path is given in every case.
        BackgroundTaskManager.runInBackground({ fetchScaf() }) { result ->
            mDelegate.onScafUpdateCompleted(result == true, if (result is String) arrayOf(result) else arrayOf(), offlineFormUrl)
        }
    }

    fun getFormJsonFromScaf(formName: String): String? = readOfflineFile("$formName.js")

    // True when new content came and was unpacked, false when it was the same, else the error text.
    private fun fetchScaf(): Any {
        // Only IOException, which includes a malformed scafUrl, becomes error text; other
        // exceptions are not caught here.
        return try {
            val data = URL(scafUrl).openStream().use { it.readBytes() }
            // Comparing all the bytes with the saved copy skips the write and the unpack when
            // nothing changed.
            if (scafFile.exists() && scafFile.readBytes().contentEquals(data)) {
                false
            } else {
                // The file is written before unpacking because unpackScaf reads the SCAF from
                // disk.
                scafFile.writeBytes(data)
                unpackScaf()
                true
            }
        } catch (e: IOException) {
            "SCAF download from $scafUrl failed: $e"
        }
    }

    private fun unpackScaf() {
        // Each entry is written to offlineFormDir under its own name, replacing any file of that
        // name; earlier files the new SCAF lacks are kept.
        ZipInputStream(scafFile.inputStream()).use { zip ->
            generateSequence { zip.nextEntry }.forEach { entry ->
                File(offlineFormDir, entry.name).outputStream().use { zip.copyTo(it) }
            }
        }
    }

    private fun readOfflineFile(name: String): String? {
        val file = File(offlineFormDir, name)
        // Gives null before initialize has set the folder, and when the file is missing or is a
        // directory.
        return if (offlineFormDir.isNotEmpty() && file.isFile) file.readText() else null
    }

    companion object {
        private fun offlineFolder(subfolder: String, context: Context) = File(context.filesDir, "offline/$subfolder")

        fun deleteOfflineFilesAtFolder(subfolder: String, context: Context): Boolean {
            // False when any file in the tree could not be removed.
            return offlineFolder(subfolder, context).deleteRecursively()
        }

        @Throws(IOException::class)
        fun moveOfflineFiles(fromSubfolder: String, toSubfolder: String, context: Context) {
            // renameTo reports failure only as false, so it is turned into an IOException for the
            // caller.
            if (!offlineFolder(fromSubfolder, context).renameTo(offlineFolder(toSubfolder, context))) {
                throw IOException("Cannot move offline files from '$fromSubfolder' to '$toSubfolder'")
            }
        }

        fun offlineFilesExist(subfolder: String, context: Context): Boolean {
            // list() gives null for a missing folder or a non-directory, which == true turns into
            // false.
            return offlineFolder(subfolder, context).list()?.isNotEmpty() == true
        }
    }
}
