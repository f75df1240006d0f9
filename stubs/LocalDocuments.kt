// Stand-in for the device's document storage, over a local folder.
package com.mellemex.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import java.io.File
import java.io.FileNotFoundException

/**
 * Stand-in for the device's document storage (what the system file and folder pickers hand
 * out): a ContentProvider over a local folder, volume `primary`, answering the DocumentsContract
 * URIs the app uses: a document's name, type and size, a tree's children, and opening a file
 * to read or write. Document ids take the device's `volume:path` form.
 */
class LocalDocuments : ContentProvider() {
    companion object {
        const val AUTHORITY = "com.android.externalstorage.documents"
        lateinit var root: File

        fun docId(f: File) = "primary:" + f.absoluteFile.relativeTo(root.absoluteFile).path
        fun documentUri(f: File): Uri = DocumentsContract.buildDocumentUri(AUTHORITY, docId(f))
        fun treeUri(dir: File): Uri = DocumentsContract.buildTreeDocumentUri(AUTHORITY, docId(dir))
        private val MIME = mapOf("wav" to "audio/x-wav", "flac" to "audio/flac", "mp3" to "audio/mpeg", "dsf" to "audio/x-dsf",
            "lrc" to "application/octet-stream", "txt" to "text/plain", "json" to "application/json")
    }

    private fun file(uri: Uri): File = File(root, DocumentsContract.getDocumentId(uri).substringAfter(':'))

    private fun mime(f: File) = if (f.isDirectory) Document.MIME_TYPE_DIR else MIME[f.extension.lowercase()] ?: "application/octet-stream"

    override fun onCreate() = true

    override fun getType(uri: Uri): String = mime(file(uri))

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val cols = projection ?: arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE)
        val f = file(uri)
        val files = if (uri.lastPathSegment == "children") f.listFiles().orEmpty().sortedBy { it.name } else listOf(f).filter { it.exists() }
        return MatrixCursor(cols).apply {
            for (x in files) addRow(cols.map { c ->
                when (c) {
                    Document.COLUMN_DOCUMENT_ID -> docId(x)
                    Document.COLUMN_DISPLAY_NAME -> x.name
                    Document.COLUMN_MIME_TYPE -> mime(x)
                    Document.COLUMN_SIZE -> x.length()
                    else -> null
                }
            }.toTypedArray())
        }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val f = file(uri)
        if (mode.startsWith("r") && !f.isFile) throw FileNotFoundException(f.name)
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode))
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}
