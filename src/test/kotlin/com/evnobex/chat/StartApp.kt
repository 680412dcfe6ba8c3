/*
 * Opens MainActivity under Robolectric, lets two seconds of its compose clock run, then prints
 * what a user would face: any showing alert dialog and every text, edited text and content
 * description in the semantics trees. With native graphics it also draws the content view into a
 * PNG.
 */
package com.evnobex.chat

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

/**
 * The start command (start.sh), not part of the suite: opens MainActivity as a user opens the app,
 * prints the texts on the screen and, where Robolectric draws (robolectric.graphicsMode=NATIVE, x86),
 * writes target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        // Two seconds on the compose clock let delayed startup work and animations run before the
        // screen is read.
        rule.mainClock.advanceTimeBy(2000)
        rule.waitForIdle()
        // Only a dialog that is still showing is printed, with its title and message.
        ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.let {
            val dialog = org.robolectric.Shadows.shadowOf(it)
            println("[dialog] ${dialog.title} - ${dialog.message}")
        }
        // Depth-first over the unmerged tree, each node before its children: text as is, edited
        // text in square brackets, descriptions in angle brackets.
        fun texts(node: SemanticsNode): List<String> =
            listOfNotNull(
                node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
                node.config.getOrNull(SemanticsProperties.EditableText)?.let { "[$it]" },
                node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { "<$it>" }
            ) + node.children.flatMap { texts(it) }
        // Every root is printed, since a dialog has its own root apart from the activity's.
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { root ->
            texts(root).forEach { println(it) }
        }
        if (System.getProperty("robolectric.graphicsMode") == "NATIVE") {
            val view = rule.activity.findViewById<View>(android.R.id.content)!!
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            // The view is drawn on the UI thread into an ARGB_8888 bitmap of the view's own size.
            rule.runOnUiThread { view.draw(Canvas(bitmap)) }
            File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("wrote target/start.png")
        }
    }
}
