// Stand-in for Cloud Firestore's QuerySnapshot: the documents a query matched when it ran.
package com.google.firebase.firestore

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) {

    fun size(): Int = documents.size
}
