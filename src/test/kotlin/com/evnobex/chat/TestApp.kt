/*
 * Drives the app from tests: documents are written and read by slash-separated path, live snapshot
 * listeners are counted straight from the store, and MainActivity starts after any login is saved.
 * Firestore results arrive on the main looper, so each step that touches the store idles that
 * looper before it returns.
 */
package com.evnobex.chat

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.view.View
import android.view.ViewGroup
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.FirebaseApp
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

/** Shared by the tests: a fresh backend, seeded documents and an app started as a user starts it. */
object TestApp {
    val app: Application get() = ApplicationProvider.getApplicationContext()
    val db: FirebaseFirestore get() = FirebaseFirestore.getInstance()

    /**
     * Drops the FirebaseApp instances and every stored document and listener, then idles the main
     * looper. Snapshots already posted then run now, and a dropped listener's delivery is skipped,
     * so none runs inside the next test.
     */
    fun reset() {
        FirebaseApp.clearInstancesForTest()
        db.clearPersistence()
        ShadowLooper.idleMainLooper()
    }

    /**
     * Path segments alternate collection and document: "users/u1/chats/c2" gives users, u1, chats,
     * c2. The path needs an even number of segments, or parts[i + 1] is out of range.
     */
    private fun ref(path: String): DocumentReference {
        val parts = path.split("/")
        var doc = db.collection(parts[0]).document(parts[1])
        for (i in 2 until parts.size step 2) doc = doc.collection(parts[i]).document(parts[i + 1])
        return doc
    }

    fun seed(path: String, fields: Map<String, Any?>) {
        ref(path).set(fields)
        ShadowLooper.idleMainLooper()
    }

    /** The document at [path] as it is now (exists() false when missing). */
    fun doc(path: String): DocumentSnapshot {
        var result: DocumentSnapshot? = null
        // The success listener runs on the main looper, not here, so result stays null until the
        // idle below.
        ref(path).get().addOnSuccessListener { result = it }
        ShadowLooper.idleMainLooper()
        return result!!
    }

    /** Snapshot listeners registered now, on [path] or under it (all by default), read from the Firestore stand-in's store. */
    fun listeners(path: String = ""): Int {
        // DocumentStore and its watches are not public, so the list and each watch's path are read
        // by reflection. For example, "chats" counts watches on "chats" and "chats/c1" but not on
        // "chatsX".
        val watches = Class.forName("com.google.firebase.firestore.DocumentStore").getDeclaredField("watches")
            .apply { isAccessible = true }.get(null) as List<*>
        return watches.count { watch ->
            val at = watch!!.javaClass.getDeclaredField("path").apply { isAccessible = true }.get(watch) as String
            path.isEmpty() || at == path || at.startsWith("$path/")
        }
    }

    /** Starts MainActivity as a user opens the app, logged in as [loginId] when given. */
    fun launch(loginId: String? = null, name: String? = null): ActivityScenario<MainActivity> {
        // Saved first, so they are already stored when MainActivity starts.
        if (loginId != null) SharedPreferencesHelper.saveLoginId(app, loginId)
        if (name != null) SharedPreferencesHelper.saveUserName(app, name)
        return ActivityScenario.launch(MainActivity::class.java)
    }

    /** Whether [activity]'s window holds a YouTube player. */
    fun showsPlayer(activity: Activity): Boolean {
        fun View.has(): Boolean = this is YouTubePlayerView || (this is ViewGroup && (0 until childCount).any { getChildAt(it).has() })
        return activity.window.decorView.has()
    }

    /** Answers the "Enable Notifications" question as a user does first; Compose dialogs don't settle under it. */
    fun answerNotificationQuestion() {
        // Does nothing when no alert dialog is showing; otherwise it clicks the negative button.
        ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }
            ?.getButton(AlertDialog.BUTTON_NEGATIVE)?.performClick()
        ShadowLooper.idleMainLooper()
    }
}
