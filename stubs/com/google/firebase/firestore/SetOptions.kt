// Stand-in for Cloud Firestore's SetOptions: only merge(), which makes set() keep the other fields.
package com.google.firebase.firestore

class SetOptions private constructor() {
    companion object {
        @JvmStatic
        fun merge(): SetOptions = SetOptions()
    }
}
