/*
 * Exposes files from the updates folder under the app cache as read-only content URIs keyed by
 * file name. uriFor builds the URI, and fileFor maps it back, rejecting names that could leave
 * that folder or aren't .apk files. openFile and query both go through fileFor, so an unknown name
 * throws FileNotFoundException.
 */
package com.mellemex.player.update

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException

/**
 * Serves downloaded update APKs from the app's cache dir to the package installer
 * through content:// URIs. Read-only; openFile streams the real file via
 * ParcelFileDescriptor.
 */
class ApkProvider : ContentProvider() {
    companion object {
        const val AUTHORITY = "com.mellemex.player.apk"
        const val DIR = "updates"
        const val MIME = "application/vnd.android.package-archive"

        /**
         * Only the file name goes into the URI, so the file must already sit in the updates folder
         * for fileFor to resolve it.
         */
        fun uriFor(f: File): Uri = Uri.parse("content://$AUTHORITY/${f.name}")
    }

    private fun fileFor(uri: Uri): File {
        val name = uri.lastPathSegment ?: throw FileNotFoundException()
        // No traversal, no subpathing; only .apk files inside our own update dir.
        if (name.contains('/') || name.contains("..") || !name.endsWith(".apk")) throw FileNotFoundException()
        val f = File(File(context!!.cacheDir, DIR), name)
        if (!f.exists()) throw FileNotFoundException()
        return f
    }

    override fun onCreate() = true
    override fun getType(uri: Uri): String = MIME

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // Any mode other than plain "r", including "rw" or "rt", is refused before the file is
        // looked up.
        if (mode != "r") throw SecurityException("read-only")
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val f = fileFor(uri)
        return MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).also {
            it.addRow(arrayOf(f.name, f.length()))
        }
    }

    /**
     * Writes are no-ops: insert returns no URI, and delete and update report zero rows.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}
