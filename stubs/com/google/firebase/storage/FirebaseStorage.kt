// Stand-in for Cloud Storage's FirebaseStorage: files are kept in a folder of this device.
package com.google.firebase.storage

import android.content.Context
import android.net.Uri
import com.google.firebase.FirebaseApp
import java.io.File

class FirebaseStorage private constructor() {

    /** The root of the bucket. */
    val reference: StorageReference
        get() = StorageReference(this, "")

    /** Maps a download URL (a file:// URI under the root folder) back to its reference. */
    fun getReferenceFromUrl(fullUrl: String): StorageReference {
        val root = rootFolder().canonicalFile
        val file = Uri.parse(fullUrl).path?.let { File(it).canonicalFile }
        require(file != null && file.path.startsWith(root.path + File.separator)) { "Not a storage URL: $fullUrl" }
        return StorageReference(this, file.relativeTo(root).invariantSeparatorsPath)
    }

    /** The folder holding the files: the system property firebase.storage.root, else <files dir>/storage. */
    internal fun rootFolder(): File =
        System.getProperty("firebase.storage.root")?.let { File(it) } ?: File(context().filesDir, "storage")

    internal fun context(): Context = try {
        FirebaseApp.getInstance().applicationContext
    } catch (e: IllegalStateException) {
        // FirebaseApp is not initialised yet: the running application, as Android itself knows it.
        Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context
    }

    companion object {
        private val instance = FirebaseStorage()

        @JvmStatic
        fun getInstance(): FirebaseStorage = instance
    }
}
