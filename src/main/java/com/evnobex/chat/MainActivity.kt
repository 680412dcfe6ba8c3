/*
 * Sets up the app's single activity: it blocks screenshots, asks for media, microphone and
 * notification permissions, signs in to Firebase anonymously and fetches the messaging token, then
 * builds the Compose navigation graph. A remembered `loginId` state drives the flow. It picks the
 * start route, gates the home screen and keys a session effect. That effect writes a fresh random
 * token to the user's Firestore document and watches it, so a token written by another device
 * clears the local login. A one-time Firestore read of `app_config/android` can show a blocking
 * update dialog.
 */
package com.evnobex.chat

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.core.app.ActivityCompat
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.FirebaseMessaging
import com.evnobex.chat.ui.theme.AnonChatTheme
import java.security.SecureRandom
import kotlin.random.asKotlinRandom

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE is set before any content, so the window cannot be captured in screenshots
        // or shown in the recent-apps preview.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )

        requestNecessaryPermissions()
        maybeAskNotificationPermissionOnce()

        // Anonymous Login
        FirebaseAuth.getInstance().signInAnonymously()
            .addOnSuccessListener { Log.d("Auth", "Signed in anonymously") }
            .addOnFailureListener { Log.e("Auth", "Sign-in failed: ${it.message}") }

        // FCM Token. FirebaseApp is set up from the manifest's resources first: the library's init
        // provider may not have run.
        FirebaseApp.initializeApp(this)
        // Auto-init lets the messaging library create and refresh a token by itself, and the
        // listener only logs the result. The token is not stored or sent anywhere in this
        // activity.
        FirebaseMessaging.getInstance().apply {
            setAutoInitEnabled(true)
            token.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val token = task.result
                    Log.d("FCM", "FCM Token: $token")
                } else {
                    Log.e("FCM", "Fetching token failed", task.exception)
                }
            }
        }

        // `versionName` can be null, so "0.0.0" stands in, and that string is what
        // `isVersionOutdated` compares against the remote `latest_version`.
        val localVersion = packageManager.getPackageInfo(packageName, 0).versionName ?: "0.0.0"

        // Compose Setup
        setContent {
            AnonChatTheme {
                val navController = rememberNavController()
                // The state is read from preferences once per composition lifetime. Login, logout
                // and the session listener all write it afterwards, and each change recomposes the
                // start route, the home gate and the session effect.
                val loginId = remember {
                    mutableStateOf(SharedPreferencesHelper.getLoginId(applicationContext))
                }

                // Keyed on Unit, this runs once when the content is first composed. If the
                // document lacks `latest_version` or `update_url`, the check ends quietly.
                LaunchedEffect(Unit) {
                    // App Update Logic
                    FirebaseFirestore.getInstance().collection("app_config")
                        .document("android")
                        .get()
                        .addOnSuccessListener { snapshot ->
                            val latestVersion = snapshot.getString("latest_version") ?: return@addOnSuccessListener
                            // `getBoolean` gives a nullable value, so a missing or null
                            // `force_update` counts as false and no dialog is shown.
                            val forceUpdate = snapshot.getBoolean("force_update") == true
                            val updateUrl = snapshot.getString("update_url") ?: return@addOnSuccessListener

                            // A dialog appears only when both hold: the flag is true and the local
                            // version is older. The dialog cannot be cancelled, so its one button
                            // is the only way out.
                            if (forceUpdate && isVersionOutdated(localVersion, latestVersion)) {
                                AlertDialog.Builder(this@MainActivity)
                                    .setTitle("Update Required")
                                    .setMessage("A new version of Evnobex is available. Please update to continue.")
                                    .setCancelable(false)
                                    .setPositiveButton("Download Update") { _, _ ->
                                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl)))
                                        // The activity finishes right after handing the URL to a
                                        // viewer, so the old version cannot keep running past the
                                        // dialog.
                                        finish()
                                    }
                                    .show()
                            }
                        }
                }

                // Keyed on the login id, so a new id disposes the old listener and starts a new
                // session. Setting the id to null runs the else branch, which attaches nothing.
                DisposableEffect(loginId.value) {
                    val userId = loginId.value
                    if (userId != null) {
                        // Each of the 20 mapped items is the same 36-character alphabet, so
                        // flattening gives 720 characters, 20 of each. A shuffle with a
                        // SecureRandom source and the first 20 taken yields a token where a
                        // character may repeat, up to 20 times.
                        val sessionToken = (1..20).map { ('a'..'z') + ('0'..'9') }
                            .flatten().shuffled(SecureRandom().asKotlinRandom()).take(20).joinToString("")
                        val userRef = FirebaseFirestore.getInstance().collection("users").document(userId)
                        // The token is written before the listener is attached, and every run of
                        // this effect overwrites the previous one. That is how the newest device
                        // takes over the session.
                        userRef.update("session_token", sessionToken)

                        val listener = userRef.addSnapshotListener { snapshot, _ ->
                            val activeToken = snapshot?.getString("session_token")
                            // A null snapshot, as on a listener error, or a missing field does not
                            // log out. Only a different non-null token does.
                            if (activeToken != null && activeToken != sessionToken) {
                                Toast.makeText(applicationContext, "Logged in on another device.", Toast.LENGTH_LONG).show()
                                SharedPreferencesHelper.clearLoginId(applicationContext)
                                // Clearing the state restarts the effect above. Its onDispose
                                // removes this listener, so the logout fires once.
                                loginId.value = null
                            }
                        }

                        // The returned handle is removed on dispose, so no listener outlives a
                        // logout or a change of login id.
                        onDispose { listener.remove() }
                    } else {
                        onDispose {}
                    }
                }

                Surface(modifier = Modifier.fillMaxSize()) {
                    // The start route is chosen from the login state when the graph is built:
                    // "name" for a stored login id, "login" otherwise.
                    NavHost(
                        navController = navController,
                        startDestination = if (loginId.value != null) "name" else "login"
                    ) {
                        composable("login") {
                            LoginScreen(
                                onLoginSuccess = {
                                    loginId.value = SharedPreferencesHelper.getLoginId(applicationContext)
                                    navController.navigate("name") {
                                        // Popping "login" inclusive means Back from the name
                                        // screen leaves the app instead of returning to the login
                                        // form.
                                        popUpTo("login") { inclusive = true }
                                    }
                                },
                                onNavigateToRegister = { navController.navigate("register") }
                            )
                        }
                        // This NameScreen edits an existing name and returns with popBackStack.
                        // The "name" route below is the onboarding one that replaces itself with
                        // home.
                        composable("name_screen") {
                            NameScreen { name ->
                                SharedPreferencesHelper.saveUserName(applicationContext, name)
                                Toast.makeText(applicationContext, "Name updated successfully!", Toast.LENGTH_SHORT).show()
                                navController.popBackStack()
                            }
                        }
                        composable("register") {
                            RegistrationScreen(
                                onRegisterSuccess = {
                                    // The login entry goes too, so the fresh one is the only one.
                                    navController.popBackStack("login", inclusive = true)
                                    navController.navigate("login")
                                },
                                onNavigateUp = { navController.popBackStack() }
                            )
                        }
                        composable("name") {
                            NameScreen { name ->
                                SharedPreferencesHelper.saveUserName(applicationContext, name)
                                navController.navigate("home") {
                                    popUpTo("name") { inclusive = true }
                                }
                            }
                        }
                        composable("change_password") {
                            ChangePassScreen(navController = navController)
                        }
                        // An absent `loginId` argument becomes an empty string, which is passed on
                        // as is.
                        composable(
                            route = "referralPage/{loginId}",
                            arguments = listOf(navArgument("loginId") { type = NavType.StringType })
                        ) { backStackEntry ->
                            val loginId = backStackEntry.arguments?.getString("loginId") ?: ""
                            ReferralPage(navController, loginId)
                        }

                        composable("home") {
                            // HomeScreen is drawn only while a login id is set. After logout this
                            // destination composes nothing, and this block does not change the
                            // back stack.
                            if (loginId.value != null) {
                                HomeScreen(
                                    navController = navController,
                                    onCreateRoom = {
                                        val roomId = generateRandomRoomId()
                                        FirebaseFirestore.getInstance().collection("rooms").document(roomId)
                                            .set(mapOf(
                                                "creator" to loginId.value,
                                                "active" to true,
                                                "createdAt" to System.currentTimeMillis()
                                            ))
                                            .addOnSuccessListener {
                                                // The room screen opens only after the Firestore
                                                // write succeeds. With no failure listener, a failed
                                                // write leaves the user on home with no message.
                                                navController.navigate("room/$roomId?creator=true")
                                            }
                                    },
                                    onJoinRoom = { roomId ->
                                        navController.navigate("room/$roomId?creator=false")
                                    },
                                    onLogout = {
                                        SharedPreferencesHelper.clearLoginId(applicationContext)
                                        loginId.value = null
                                    }
                                )
                            }
                        }

                        // `creator` is a query parameter, so the route is built as
                        // "room/<id>?creator=true|false" as in the home callbacks above.
                        composable(
                            route = "room/{roomId}?creator={creator}",
                            arguments = listOf(
                                navArgument("roomId") { type = NavType.StringType },
                                navArgument("creator") { type = NavType.BoolType }
                            )
                        ) { backStackEntry ->
                            val roomId = backStackEntry.arguments?.getString("roomId") ?: ""
                            // A missing argument bundle counts as a joiner, not a creator.
                            val isCreator = backStackEntry.arguments?.getBoolean("creator") ?: false
                            // The display name comes from preferences at composition time. "Guest"
                            // is used if no name was saved, for example when the name step was
                            // skipped.
                            val userName = SharedPreferencesHelper.getUserName(applicationContext) ?: "Guest"
                            RoomScreen(roomId, userName, isCreator) { navController.popBackStack() }
                        }

                        composable("premium") {
                            PremiumScreen(navController = navController)
                        }

                        composable(
                            route = "permanent_room/{roomId}",
                            arguments = listOf(navArgument("roomId") { type = NavType.StringType })
                        ) { backStackEntry ->
                            val roomId = backStackEntry.arguments?.getString("roomId") ?: ""
                            // Same fallback as the room route: an unsaved name shows as "Guest".
                            val name = SharedPreferencesHelper.getUserName(applicationContext) ?: "Guest"
                            PermanentRoomScreen(roomId, name, navController) { navController.popBackStack() }
                        }

                        composable("upi_payment") { UpiPaymentScreen(navController) }
                        composable("upload_proof") { UploadProofScreen(navController) }
                        composable("admin_panel") { AdminPanel(navController = navController) }
                        // No room id is passed, so this route opens one shared room under the
                        // saved name or "Guest".
                        composable("public_room") {
                            val userName = SharedPreferencesHelper.getUserName(applicationContext) ?: "Guest"
                            PublicRoomScreen(userName) { navController.popBackStack() }
                        }
                    }
                }
            }
        }
    }
    private fun requestNecessaryPermissions() {
        // The microphone and media permissions are always requested. On API 33 and above,
        // notification permission is added to the same system request, under code 1001.
        val perms = mutableListOf(
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_VIDEO,
            Manifest.permission.READ_MEDIA_AUDIO
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            perms.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        ActivityCompat.requestPermissions(this, perms.toTypedArray(), 1001)
    }
    /**
     * Shown only on API 33 and above, where notification permission must be requested at runtime.
     * Either button sets the flag, so declining stops the prompt as well as allowing does.
     */
    private fun maybeAskNotificationPermissionOnce() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val prefs = getSharedPreferences("evnobex_prefs", MODE_PRIVATE)
            // The flag lives in "evnobex_prefs", so the prompt is asked at most once until app data
            // is cleared.
            val hasAsked = prefs.getBoolean("asked_notification_permission", false)

            if (!hasAsked) {
                AlertDialog.Builder(this)
                    .setTitle("Enable Notifications")
                    .setMessage("Allow Evnobex to send you notifications about messages and room activity?")
                    .setCancelable(false) // Force user to respond
                    .setPositiveButton("Allow") { _, _ ->
                        ActivityCompat.requestPermissions(
                            this,
                            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                            1002
                        )
                        // The flag is written after the permission request is launched, regardless
                        // of what the user then picks in the system dialog.
                        prefs.edit().putBoolean("asked_notification_permission", true).apply()
                    }
                    .setNegativeButton("No Thanks") { _, _ ->
                        prefs.edit().putBoolean("asked_notification_permission", true).apply()
                    }
                    .show()
            }
        }
    }
}
