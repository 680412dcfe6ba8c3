// Stand-in for Firebase Auth's FirebaseUser: a signed-in user, known by its id.
package com.google.firebase.auth

class FirebaseUser internal constructor(val uid: String)
