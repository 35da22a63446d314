/*
 * Copies one message's text to the system clipboard, then writes a fixed message into the shared
 * notice state so the screen can show it.
 */
package com.garvonor.jiaoyi.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.garvonor.jiaoyi.data.AiMessage

internal class ClipboardCopyAction(
    private val clipboard: ClipboardManager,
    private val message: AiMessage,
    private val notice: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        clipboard.setText(AnnotatedString(message.text))
        // This runs after setText and replaces any earlier notice.
        notice.value = "已复制"
    }
}
