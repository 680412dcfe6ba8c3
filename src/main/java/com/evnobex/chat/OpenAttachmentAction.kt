/*
 * Opens the message's attachment URL with an ACTION_VIEW intent, so the system picks an app to
 * show it.
 */
package com.evnobex.chat

import android.content.Context
import android.content.Intent
import android.net.Uri

class OpenAttachmentAction(
    private val msg: ChatMessage,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(msg.attachmentUrl))
        context.startActivity(intent)
    }
}
