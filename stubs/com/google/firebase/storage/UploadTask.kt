// Stand-in for Cloud Storage's UploadTask: here only the holder of TaskSnapshot, what an upload gives.
package com.google.firebase.storage

class UploadTask private constructor() {

    /** A finished upload. */
    class TaskSnapshot internal constructor()
}
