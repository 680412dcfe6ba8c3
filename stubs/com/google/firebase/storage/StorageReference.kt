// Stand-in for Cloud Storage's StorageReference: a path to a file under the storage root folder.
package com.google.firebase.storage

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.io.FileNotFoundException

class StorageReference internal constructor(private val storage: FirebaseStorage, private val path: String) {

    fun child(pathString: String): StorageReference =
        StorageReference(storage, listOf(path, pathString.trim('/')).filter { it.isNotEmpty() }.joinToString("/"))

    /** Copies the file or content behind the URI; fails when it can't be read. */
    fun putFile(uri: Uri): Task<UploadTask.TaskSnapshot> = try {
        val input = storage.context().contentResolver.openInputStream(uri)
            ?: throw FileNotFoundException("Cannot open $uri")
        val target = file()
        target.parentFile?.mkdirs()
        input.use { source -> target.outputStream().use { source.copyTo(it) } }
        Tasks.forResult(UploadTask.TaskSnapshot())
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    /** A file:// URI of the stored file; fails when there is none. */
    val downloadUrl: Task<Uri>
        get() = file().let {
            if (it.isFile) Tasks.forResult(Uri.fromFile(it))
            else Tasks.forException(FileNotFoundException("Object does not exist: $path"))
        }

    fun delete(): Task<Void> =
        if (file().delete()) Tasks.forResult<Void>(null)
        else Tasks.forException(FileNotFoundException("Object does not exist: $path"))

    private fun file() = File(storage.rootFolder(), path)
}
