// Stand-in for Firebase Auth's FirebaseAuth: anonymous sign-in always succeeds with a new user id.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseAuth private constructor() {

    /**
     * Always a new uid; Firebase Auth reuses a signed-in anonymous user.
     */
    fun signInAnonymously(): Task<AuthResult> =
        Tasks.forResult(AuthResult(FirebaseUser(UUID.randomUUID().toString().replace("-", "").take(28))))

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}
